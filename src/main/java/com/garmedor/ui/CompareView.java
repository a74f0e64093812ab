/*
 * Shows a folder comparison as a table of its entries with path and status. setDoc binds the view
 * to a DiffDoc and calls compare. compare checks both inputs, runs DiffDoc.compareFolders in a Job
 * and then, back on the UI thread, refreshes the table from doc.entries. canRun and run serve the
 * menu and tool bar operations: next and previous difference move the selection, swap exchanges
 * the two inputs, and copy and move transfer files between the folders. Every operation except
 * navigation ends with a fresh compare.
 */
package com.garmedor.ui;

import com.garmedor.App;
import com.garmedor.DiffDoc;
import com.garmedor.DiffDoc.Entry;
import com.garmedor.DiffDoc.Status;
import com.garmedor.UriInfo;
import com.garmedor.script.Role;
import com.garmedor.ui.actions.ActionMaker;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/** A folder comparison: the entries of both folders with their status. */
public class CompareView extends ViewPart {
	/** @return the secondary id of the view showing doc */
	public static String secondaryId(DiffDoc doc) {
		// The identity hash ties one view instance to one DiffDoc object, so showing the same doc
		// again finds its existing view.
		return Integer.toHexString(System.identityHashCode(doc));
	}

	private DiffDoc doc;
	private TableViewer viewer;
	/**
	 * The last Job started; compare cancels it and waits for it before starting another.
	 */
	private Job job;
	/**
	 * Set on the Job's thread and read by refresh on the UI thread; null after a walk that ended
	 * normally.
	 */
	private String error;

	public DiffDoc getDoc() {
		return doc;
	}

	public TableViewer viewer() {
		return viewer;
	}

	public Job job() {
		return job;
	}

	@Override
	public void createPartControl(Composite parent) {
		viewer = new TableViewer(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
		viewer.getTable().setHeaderVisible(true);
		// Folders get a trailing slash, for example src/.
		column("Path", 400, e -> e.path + (e.folder ? "/" : ""));
		column("Status", 120, e -> e.status.name());
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.addSelectionChangedListener(e -> ActionMaker.updateAll());
		viewer.addDoubleClickListener(e -> {
			Entry entry = (Entry)((IStructuredSelection)e.getSelection()).getFirstElement();
			// Double-clicking a folder entry does nothing; a file entry opens its file comparison.
			if (entry != null && !entry.folder) openFiles(entry);
		});
	}

	private void column(String name, int width, java.util.function.Function<Entry, String> text) {
		TableViewerColumn c = new TableViewerColumn(viewer, SWT.NONE);
		c.getColumn().setText(name);
		c.getColumn().setWidth(width);
		c.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return text.apply((Entry)element);
			}
		});
	}

	/** Opens the file comparison of an entry. */
	public void openFiles(Entry entry) {
		Map<Role, UriInfo> uris = new EnumMap<>(Role.class);
		// Each entry is resolved under both folders; the one-argument UriInfo reads from disk
		// whether the path is a file or a folder, and the new editor is activated.
		uris.put(Role.ONE, new UriInfo(entry.file(doc.uri(Role.ONE)).getPath()));
		uris.put(Role.TWO, new UriInfo(entry.file(doc.uri(Role.TWO)).getPath()));
		App.instance().viewBoss().createDocView(uris, getSite().getWorkbenchWindow(), null, false, null, false, true);
	}

	public void setDoc(DiffDoc doc) {
		// Binding the same doc again does not rerun the walk.
		if (this.doc == doc) return;
		this.doc = doc;
		setPartName(doc.getName() == null ? "Folders" : doc.getName());
		setTitleToolTip(getFullTitle());
		compare();
	}

	/** @return the paths of both folders */
	public String getFullTitle() {
		return doc.uri(Role.ONE).path + " <> " + doc.uri(Role.TWO).path;
	}

	/** Walks both folders again in a Job and shows the entries when it ends. */
	public void compare() {
		// join waits until the old walk has ended, so only one Job of this view fills doc.entries
		// at a time; an interrupt restores the flag and goes on.
		if (job != null) try {
			job.cancel();
			job.join();
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
		// An empty first folder, as in a new view from showCompareView, leaves the table as it is.
		if (doc.uri(Role.ONE).isEmpty()) return;
		for (Role role : new Role[] { Role.ONE, Role.TWO })
			if (doc.uri(role).recheck()) {
				setContentDescription(doc.uri(role).error);
				return;
			}
		setContentDescription("Comparing " + getFullTitle() + " ...");
		job = Job.create("Comparing " + getFullTitle(), monitor -> {
			try {
				doc.compareFolders(monitor);
				error = null;
			} catch (IOException ex) {
				error = ex.getMessage();
			} catch (OperationCanceledException ex) {
				error = "Canceled";
			}
			// The table is touched only on the UI thread, after the walk's outcome is stored in
			// error.
			viewer.getControl().getDisplay().asyncExec(this::refresh);
			// Both an IO error and a cancel end the Job with CANCEL_STATUS.
			return error == null ? org.eclipse.core.runtime.Status.OK_STATUS : org.eclipse.core.runtime.Status.CANCEL_STATUS;
		});
		job.schedule();
		ActionMaker.updateAll();
	}

	private void refresh() {
		// The view may be closed before the Job finishes.
		if (viewer.getControl().isDisposed()) return;
		viewer.setInput(doc.entries.toArray());
		setContentDescription(error != null ? error : getFullTitle());
		ActionMaker.updateAll();
	}

	public boolean isComparing() {
		// A Job counts as comparing from the time it is scheduled until it is done.
		return job != null && job.getState() != Job.NONE;
	}

	/** Stops a running comparison. */
	public void cancel() {
		if (job != null) job.cancel();
	}

	@SuppressWarnings("unchecked")
	private List<Entry> selected() {
		return viewer.getStructuredSelection().toList();
	}

	/** @return whether op can run now */
	public boolean canRun(ActionMaker op) {
		// Nothing can run before setDoc.
		if (doc == null) return false;
		switch (op) {
			case NEXT_DIFF:
				return find(1) >= 0;
			case PREVIOUS_DIFF:
				return find(-1) >= 0;
			case COPY_LEFT:
			case COPY_RIGHT:
			case COPY_LEFT_MENU_0:
			case COPY_RIGHT_MENU_0:
			case MOVE_LEFT_MENU_0:
			case MOVE_RIGHT_MENU_0:
				return !selected().isEmpty();
			case COPY_LEFT_MENU_1:
			case COPY_RIGHT_MENU_1:
			case MOVE_LEFT_MENU_1:
			case MOVE_RIGHT_MENU_1:
			case SWAP_MENU_0:
				return !doc.entries.isEmpty();
			default:
				return false;
		}
	}

	/**
	 * Searches from the selected row, or from -1 with none selected: step 1 then starts at row 0,
	 * while step -1 starts at -2 and finds nothing.
	 */
	private int find(int step) {
		int i = viewer.getTable().getSelectionIndex();
		for (i += step; i >= 0 && i < doc.entries.size(); i += step)
			if (doc.entries.get(i).status != Status.SAME) return i;
		return -1;
	}

	/** Runs a navigation, copy, move or swap of the menus and tool bar on this comparison. */
	public void run(ActionMaker op) throws IOException {
		switch (op) {
			case NEXT_DIFF:
			case PREVIOUS_DIFF:
				int i = find(op == ActionMaker.NEXT_DIFF ? 1 : -1);
				if (i >= 0) viewer.setSelection(new StructuredSelection(doc.entries.get(i)), true);
				return;
			case SWAP_MENU_0:
				// Swapping exchanges the two inputs in the doc, then goes on to the re-compare.
				UriInfo one = doc.uri(Role.ONE);
				doc.setUri(Role.ONE, doc.uri(Role.TWO));
				doc.setUri(Role.TWO, one);
				break;
			default:
				// The id decides the transfer: an id containing Right copies from ONE into TWO,
				// otherwise from TWO into ONE; an id starting with move also deletes the source;
				// an id ending in 1 takes every differing entry, otherwise only the selection.
				String id = op.getId();
				boolean right = id.contains("Right"), move = id.startsWith("move");
				List<Entry> entries = id.endsWith("1") ? differing() : selected();
				for (Entry e : entries)
					transfer(e.file(doc.uri(right ? Role.ONE : Role.TWO)).toPath(), e.file(doc.uri(right ? Role.TWO : Role.ONE)).toPath(), move);
		}
		// The tooltip shows the new paths, and compare walks the folders again so the statuses
		// match the disk.
		setTitleToolTip(getFullTitle());
		compare();
	}

	private List<Entry> differing() {
		List<Entry> list = new ArrayList<>();
		for (Entry e : doc.entries)
			if (e.status != Status.SAME) list.add(e);
		return list;
	}

	/** Copies a file or folder over target, then deletes the source when moving; a missing source is left. */
	private static void transfer(Path source, Path target, boolean move) throws IOException {
		// An entry missing on the source side is skipped and the target is left alone.
		if (!Files.exists(source)) return;
		try (Stream<Path> walk = Files.walk(source)) {
			for (Path p : (Iterable<Path>)walk::iterator) {
				// Files.walk lists a folder before its contents, so directories exist before their
				// files; for a single file the relative path is empty and t is the target itself.
				Path t = target.resolve(source.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(t);
				else {
					Files.createDirectories(t.getParent());
					Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		if (move) try (Stream<Path> walk = Files.walk(source)) {
			// Reverse path order puts children before their parent, so each folder is empty when
			// it is deleted.
			for (Path p : (Iterable<Path>)walk.sorted(Comparator.reverseOrder())::iterator)
				Files.delete(p);
		}
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	@Override
	public void dispose() {
		// Stops a running walk when the view closes.
		cancel();
		super.dispose();
	}
}
