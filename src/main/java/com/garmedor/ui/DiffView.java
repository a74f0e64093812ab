package com.garmedor.ui;

import com.garmedor.App;
import com.garmedor.DiffDoc;
import com.garmedor.DiffDoc.Delta;
import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.RemoteUtil;
import com.garmedor.UriInfo;
import com.garmedor.script.Role;
import com.garmedor.ui.actions.ActionMaker;
import com.deltopia.io.FileType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IFindReplaceTarget;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.text.TextViewerUndoManager;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * The panes of a text comparison: a TextViewer on a Document for each role in a SashForm, the lines
 * of every difference coloured, the current difference selected in every pane. Differences are
 * computed again after each edit.
 */
public class DiffView {
	private static final RGB DIFF = new RGB(220, 232, 255), CONFLICT = new RGB(255, 215, 215);

	/** One pane: the title and the text of a role. */
	private class Pane {
		final Role role;
		final Label title;
		final TextViewer viewer;
		final TextViewerUndoManager undo = new TextViewerUndoManager(200);
		boolean dirty;

		Pane(Role role) {
			this.role = role;
			Composite c = new Composite(sash, SWT.NONE);
			GridLayout layout = new GridLayout();
			layout.marginWidth = layout.marginHeight = 0;
			c.setLayout(layout);
			title = new Label(c, SWT.NONE);
			title.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			viewer = new TextViewer(c, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
			viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			viewer.getTextWidget().setFont(JFaceResources.getTextFont());
			viewer.getTextWidget().addFocusListener(new FocusAdapter() {
				@Override
				public void focusGained(FocusEvent e) {
					focused = Pane.this.role;
				}
			});
			undo.connect(viewer);
			viewer.setUndoManager(undo);
		}

		void setText(String text) {
			IDocument document = new Document(text);
			document.addDocumentListener(new IDocumentListener() {
				@Override
				public void documentAboutToBeChanged(DocumentEvent event) {
				}

				@Override
				public void documentChanged(DocumentEvent event) {
					dirty = true;
					changed.run();
					sash.getDisplay().timerExec(300, compareLater);
				}
			});
			viewer.setDocument(document);
			undo.reset();
			dirty = false;
		}

		void load() {
			UriInfo info = doc.uri(role);
			String text = "";
			try {
				if (!info.isEmpty() && !info.recheck()) text = DiffDoc.read(info);
			} catch (IOException ex) {
				info.error = "Cannot read " + info.path + ": " + ex.getMessage();
			}
			setText(text);
			showTitle();
		}

		void showTitle() {
			UriInfo info = doc.uri(role);
			title.setText(info.hasError() ? info.error : info.isEmpty() ? "(empty)" : info.title() + "  " + info.path);
		}

		/** Writes the text to path (a file or URL), which the pane then belongs to. */
		void saveTo(String path) throws IOException {
			String text = viewer.getDocument().get();
			UriInfo info = new UriInfo(path, FileType.FILE);
			if (info.isRemote())
				RemoteUtil.request(path, "PUT", text);
			else
				Files.write(Paths.get(path), text.getBytes(StandardCharsets.UTF_8));
			info.error = null;
			info.title = doc.uri(role).title;
			doc.setUri(role, info);
			dirty = false;
			showTitle();
		}
	}

	private final DiffDoc doc;
	private final Runnable changed;
	private final SashForm sash;
	private final Map<Role, Pane> panes = new EnumMap<>(Role.class);
	private final Color diffColor, conflictColor;
	private final Runnable compareLater = this::compare;
	private final Controller controller = new Controller();
	private Role focused = Role.ONE;
	private int current = -1;

	/** @param changed told when the dirty state, the inputs or the differences change */
	public DiffView(Composite parent, DiffDoc doc, Runnable changed) {
		this.doc = doc;
		this.changed = changed;
		sash = new SashForm(parent, SWT.HORIZONTAL);
		diffColor = new Color(DIFF);
		conflictColor = new Color(CONFLICT);
		for (Role role : new Role[] { Role.ONE, Role.REF, Role.TWO })
			if (doc.uri(role) != null) panes.put(role, new Pane(role));
		// A comparison that follows the white space preference is compared again when it changes.
		IPropertyChangeListener prefs = e -> {
			if (doc.ignoreWhiteSpace == null && PrefKey.C_IGNORE_WHITE_SPACE.name().equals(e.getProperty()))
				sash.getDisplay().syncExec(this::compare);
		};
		PrefUtil.getPrefStore().addPropertyChangeListener(prefs);
		sash.addDisposeListener(e -> PrefUtil.getPrefStore().removePropertyChangeListener(prefs));
		reload();
	}

	public Control getControl() {
		return sash;
	}

	public DiffDoc doc() {
		return doc;
	}

	public Controller controller() {
		return controller;
	}

	public TextViewer viewer(Role role) {
		return panes.containsKey(role) ? panes.get(role).viewer : null;
	}

	public Role focusedRole() {
		return focused;
	}

	public IFindReplaceTarget findReplaceTarget() {
		return viewer(focused).getFindReplaceTarget();
	}

	public int currentDelta() {
		return current;
	}

	public boolean isDirty() {
		return panes.values().stream().anyMatch(p -> p.dirty);
	}

	/** Reads every input again and compares. */
	public void reload() {
		panes.values().forEach(Pane::load);
		current = -1;
		compare();
	}

	/** Computes the differences of the panes' texts again and colours them. */
	public void compare() {
		if (sash.isDisposed()) return;
		Map<Role, String> texts = new EnumMap<>(Role.class);
		panes.forEach((role, pane) -> texts.put(role, pane.viewer.getDocument().get()));
		doc.compareTexts(texts);
		current = Math.min(current, doc.deltas.size() - 1);
		for (Pane pane : panes.values()) {
			StyledText st = pane.viewer.getTextWidget();
			st.setLineBackground(0, st.getLineCount(), null);
			for (Delta d : doc.deltas)
				if (d.count(pane.role) > 0 && d.start(pane.role) < st.getLineCount())
					st.setLineBackground(d.start(pane.role), Math.min(d.count(pane.role), st.getLineCount() - d.start(pane.role)),
							d.isConflict() ? conflictColor : diffColor);
		}
		changed.run();
	}

	/** Makes delta i the current difference and selects its lines in every pane. */
	public void select(int i) {
		current = i;
		Delta d = doc.deltas.get(i);
		panes.forEach((role, pane) -> {
			int[] range = range(pane.viewer.getDocument(), d.start(role), d.count(role));
			pane.viewer.setSelectedRange(range[0], range[1]);
			pane.viewer.revealRange(range[0], range[1]);
		});
	}

	/** @return offset and length of count lines from line start */
	private static int[] range(IDocument document, int start, int count) {
		try {
			int lines = document.getNumberOfLines();
			int from = start < lines ? document.getLineOffset(start) : document.getLength();
			int to = start + count < lines ? document.getLineOffset(start + count) : document.getLength();
			return new int[] { from, to - from };
		} catch (BadLocationException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** Replaces the lines of d in role to with those in role from. */
	private void copy(Delta d, Role from, Role to) {
		IDocument src = panes.get(from).viewer.getDocument(), dst = panes.get(to).viewer.getDocument();
		int[] s = range(src, d.start(from), d.count(from)), t = range(dst, d.start(to), d.count(to));
		try {
			String text = src.get(s[0], s[1]);
			String nl = dst.getLegalLineDelimiters()[0];
			if (!text.isEmpty() && !text.endsWith("\n") && !text.endsWith("\r") && t[0] + t[1] < dst.getLength()) text += nl;
			if (text.isEmpty() && t[0] + t[1] == dst.getLength() && t[0] > 0 && d.count(to) > 0
					&& d.start(from) >= src.getNumberOfLines()) t = new int[] { t[0] - 1, t[1] + 1 };
			dst.replace(t[0], t[1], text);
		} catch (BadLocationException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** Copies the current difference, or all (in reverse so line numbers stay valid), then compares. */
	private void copy(Role from, Role to, boolean all) {
		List<Delta> list = new ArrayList<>(doc.deltas);
		if (!all) list = current < 0 ? List.of() : List.of(list.get(current));
		for (int i = list.size() - 1; i >= 0; i--)
			copy(list.get(i), from, to);
		if (!all) current--;
		compare();
	}

	/** 3-way: takes every change only TWO made into ONE; conflicts stay. */
	public void mergeNonConflicts() {
		List<Delta> list = new ArrayList<>(doc.deltas);
		for (int i = list.size() - 1; i >= 0; i--)
			if (list.get(i).kind == org.eclipse.compare.rangedifferencer.RangeDifference.RIGHT) copy(list.get(i), Role.TWO, Role.ONE);
		compare();
	}

	/** Exchanges the inputs, texts and dirty states of two panes. */
	public void swap(Role a, Role b) {
		Pane pa = panes.get(a), pb = panes.get(b);
		if (pa == null || pb == null) return;
		UriInfo ua = doc.uri(a);
		doc.setUri(a, doc.uri(b));
		doc.setUri(b, ua);
		String ta = pa.viewer.getDocument().get();
		boolean da = pa.dirty, db = pb.dirty;
		pa.setText(pb.viewer.getDocument().get());
		pb.setText(ta);
		pa.dirty = db;
		pb.dirty = da;
		pa.showTitle();
		pb.showTitle();
		current = -1;
		compare();
	}

	private int find(int from, int step, boolean conflict) {
		for (int i = from + step; i >= 0 && i < doc.deltas.size(); i += step)
			if (!conflict || doc.deltas.get(i).isConflict()) return i;
		return -1;
	}

	/** Saves every modified pane to its file, ONE to the merged target when there is one. */
	public void save() throws IOException {
		for (Pane pane : panes.values()) {
			boolean toMerged = pane.role == Role.ONE && doc.merged() != null;
			if (!pane.dirty && !toMerged) continue;
			String path = toMerged ? doc.merged().path : doc.uri(pane.role).path;
			if (path.isEmpty()) path = askPath(pane.role);
			if (path == null) continue;
			if (toMerged) {
				Files.write(Paths.get(path), pane.viewer.getDocument().get().getBytes(StandardCharsets.UTF_8));
				pane.dirty = false;
			} else
				pane.saveTo(path);
		}
		changed.run();
	}

	private String askPath(Role role) {
		FileDialog dialog = new FileDialog(sash.getShell(), SWT.SAVE);
		dialog.setText("Save " + role);
		return dialog.open();
	}

	/** Saves the focused pane to path (a file or URL), which it then belongs to. */
	public void saveAs(String path) throws IOException {
		panes.get(focused).saveTo(path);
		changed.run();
	}

	/** Loads path (a file or URL) into the focused pane. */
	public void open(String path) {
		UriInfo info = new UriInfo(path);
		info.title = doc.uri(focused).title;
		doc.setUri(focused, info);
		panes.get(focused).load();
		if (doc.getName() == null && panes.keySet().stream().noneMatch(r -> doc.uri(r).isEmpty())) App.instance().docBoss().adopt(doc);
		compare();
	}

	public void switchLayout() {
		sash.setOrientation(sash.getOrientation() == SWT.HORIZONTAL ? SWT.VERTICAL : SWT.HORIZONTAL);
	}

	public boolean isVertical() {
		return sash.getOrientation() == SWT.VERTICAL;
	}

	/** Turns this comparison's white space setting over and compares again. */
	public void toggleIgnoreWhiteSpace() {
		doc.ignoreWhiteSpace = !doc.ignoreWhiteSpace();
		compare();
	}

	/** @return whether op can run now */
	public boolean canRun(ActionMaker op) {
		switch (op) {
			case NEXT_DIFF:
				return find(current, 1, false) >= 0;
			case PREVIOUS_DIFF:
				return find(current, -1, false) >= 0;
			case NEXT_CONFLICT:
				return find(current, 1, true) >= 0;
			case PREVIOUS_CONFLICT:
				return find(current, -1, true) >= 0;
			case COPY_LEFT_MENU_0:
			case COPY_RIGHT_MENU_0:
			case COPY_LEFT:
			case COPY_RIGHT:
				return current >= 0;
			case COPY_LEFT_MENU_1:
			case COPY_RIGHT_MENU_1:
				return !doc.deltas.isEmpty();
			case MERGE_NON_CONFLICTS:
			case SWAP_MENU_1:
				return doc.isThreeWay();
			case MOVE_LEFT_MENU_0:
			case MOVE_LEFT_MENU_1:
			case MOVE_RIGHT_MENU_0:
			case MOVE_RIGHT_MENU_1:
				return false;
			default:
				return true;
		}
	}

	/** Runs a diff operation of the menus and tool bar on this comparison. */
	public void run(ActionMaker op, IWorkbenchWindow window) throws IOException {
		Shell shell = sash.getShell();
		switch (op) {
			case NEXT_DIFF:
			case PREVIOUS_DIFF:
			case NEXT_CONFLICT:
			case PREVIOUS_CONFLICT:
				int i = find(current, op == ActionMaker.NEXT_DIFF || op == ActionMaker.NEXT_CONFLICT ? 1 : -1,
						op == ActionMaker.NEXT_CONFLICT || op == ActionMaker.PREVIOUS_CONFLICT);
				if (i >= 0) select(i);
				break;
			case COPY_RIGHT:
			case COPY_RIGHT_MENU_0:
			case COPY_RIGHT_MENU_1:
				copy(Role.ONE, Role.TWO, op == ActionMaker.COPY_RIGHT_MENU_1);
				break;
			case COPY_LEFT:
			case COPY_LEFT_MENU_0:
			case COPY_LEFT_MENU_1:
				copy(Role.TWO, Role.ONE, op == ActionMaker.COPY_LEFT_MENU_1);
				break;
			case MERGE_NON_CONFLICTS:
				mergeNonConflicts();
				break;
			case SWAP_MENU_0:
				swap(Role.ONE, Role.TWO);
				break;
			case SWAP_MENU_1:
				swap(Role.ONE, Role.REF);
				break;
			case OPEN:
				String file = new FileDialog(shell, SWT.OPEN).open();
				if (file != null) open(file);
				break;
			case OPEN_REMOTE:
			case SAVE_AS_REMOTE:
				InputDialog dialog = new InputDialog(shell, op == ActionMaker.OPEN_REMOTE ? "Open Remote" : "Save As Remote", "URL:",
						"http://", null);
				if (dialog.open() != Window.OK) break;
				if (op == ActionMaker.OPEN_REMOTE)
					open(dialog.getValue());
				else
					saveAs(dialog.getValue());
				break;
			default:
				throw new UnsupportedOperationException(op.getId());
		}
	}

	/** Asks before unsaved edits are dropped; @return true to go on */
	public boolean confirmDiscard() {
		return !isDirty() || MessageDialog.openQuestion(sash.getShell(), "GarmeDor", "Discard the unsaved changes?");
	}

	/** Hooks the tool bar's search field to the focused pane while the part is active. */
	public class Controller {
		private Text field;
		private final Listener find = e -> findNext();

		/** @param incremental also searches while the text is typed, not only on Enter */
		public void connectSearchField(boolean connect, boolean incremental) {
			if (field != null && !field.isDisposed()) {
				field.removeListener(SWT.DefaultSelection, find);
				field.removeListener(SWT.Modify, find);
			}
			field = connect ? UIUtil.getSearchField(UIUtil.getActiveWindow()) : null;
			if (field == null) return;
			field.addListener(SWT.DefaultSelection, find);
			if (incremental) field.addListener(SWT.Modify, find);
		}

		/** Selects the next match of the search field's text in the focused pane, wrapping at the end. */
		public boolean findNext() {
			if (field == null || field.isDisposed() || field.getText().isEmpty()) return false;
			IFindReplaceTarget target = findReplaceTarget();
			TextViewer viewer = viewer(focused);
			int start = viewer.getSelectedRange().x + viewer.getSelectedRange().y;
			int at = target.findAndSelect(start, field.getText(), true, false, false);
			if (at < 0) at = target.findAndSelect(0, field.getText(), true, false, false);
			return at >= 0;
		}
	}
}
