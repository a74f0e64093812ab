/*
 * Shows a file comparison as an editor whose input is a DocInput holding its DiffDoc.
 * createPartControl builds the DiffView, which calls changed whenever the comparison changes, and
 * routes the global edit and find commands to the focused pane of the active window's comparison.
 * changed keeps the tab name, tooltip and dirty state in step with the inputs. Save and save-as
 * are passed to the DiffView, and failures are shown in a dialog.
 */
package com.garmedor.ui;

import com.garmedor.DiffDoc;
import com.garmedor.script.Role;
import com.garmedor.ui.actions.ActionMaker;

import java.io.IOException;
import java.util.StringJoiner;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.IFindReplaceTarget;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.texteditor.FindReplaceAction;

/** A file comparison in the editor area. */
public class CompareEditor extends EditorPart {
	public static final String ID = "com.garmedor.ui.compareEditor";

	private DiffView diffView;

	public DiffDoc getDoc() {
		// The input must be a DocInput, as ViewBoss.show gives; any other input fails the cast.
		return (DiffDoc)((DocInput)getEditorInput()).doc;
	}

	public DiffView diffView() {
		return diffView;
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) {
		setSite(site);
		setInput(input);
	}

	@Override
	public void createPartControl(Composite parent) {
		// diffView stays null until this runs, which is why isDirty checks for null.
		diffView = new DiffView(parent, getDoc(), this::changed);
		IActionBars bars = getEditorSite().getActionBars();
		// ops and ids are paired by index, so both arrays must keep the same order and length.
		int[] ops = { ITextOperationTarget.UNDO, ITextOperationTarget.REDO, ITextOperationTarget.CUT, ITextOperationTarget.COPY,
				ITextOperationTarget.PASTE, ITextOperationTarget.DELETE, ITextOperationTarget.SELECT_ALL };
		ActionFactory[] ids = { ActionFactory.UNDO, ActionFactory.REDO, ActionFactory.CUT, ActionFactory.COPY, ActionFactory.PASTE,
				ActionFactory.DELETE, ActionFactory.SELECT_ALL };
		for (int i = 0; i < ops.length; i++) {
			final int op = ops[i];
			bars.setGlobalActionHandler(ids[i].getId(), new Action() {
				@Override
				public void run() {
					// The handler acts on the comparison of the active window and its focused
					// pane, not necessarily on this editor.
					DiffView active = ActionMaker.diffView(UIUtil.getActiveWindow());
					ITextOperationTarget target = active.viewer(active.focusedRole()).getTextOperationTarget();
					// Operations the pane cannot do now, such as undo with no history, are
					// skipped.
					if (target.canDoOperation(op)) target.doOperation(op);
				}
			});
		}
		bars.setGlobalActionHandler(ActionFactory.FIND.getId(), new Action() {
			@Override
			public void run() {
				new FindReplaceAction(com.garmedor.product.application.internal.Msg.constructedKeyBundle(), "FindAction.",
						ActionMaker.comparison(UIUtil.getActiveWindow())).run();
			}
		});
		// Sets the first tab name and tooltip before any change arrives.
		changed();
	}

	private void changed() {
		StringJoiner name = new StringJoiner(" - ");
		// Non-empty inputs, in the order ONE, TWO, REF, give names such as a.txt - b.txt; with
		// none, the tab reads Untitled.
		for (Role role : new Role[] { Role.ONE, Role.TWO, Role.REF })
			if (getDoc().uri(role) != null && !getDoc().uri(role).isEmpty()) name.add(getDoc().uri(role).title());
		setPartName(name.length() == 0 ? "Untitled" : name.toString());
		setTitleToolTip(getFullTitle());
		firePropertyChange(PROP_DIRTY);
		ActionMaker.updateAll();
	}

	/** @return the paths of every input */
	public String getFullTitle() {
		StringJoiner title = new StringJoiner(" <> ");
		for (Role role : new Role[] { Role.ONE, Role.TWO, Role.REF })
			if (getDoc().uri(role) != null) title.add(getDoc().uri(role).isEmpty() ? "(empty)" : getDoc().uri(role).path);
		return title.toString();
	}

	@Override
	public void setFocus() {
		diffView.viewer(diffView.focusedRole()).getControl().setFocus();
	}

	@Override
	public boolean isDirty() {
		return diffView != null && diffView.isDirty();
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		try {
			diffView.save();
		} catch (IOException ex) {
			MessageDialog.openError(getSite().getShell(), "GarmeDor", "Cannot save: " + ex.getMessage());
		}
	}

	@Override
	public boolean isSaveAsAllowed() {
		return true;
	}

	@Override
	public void doSaveAs() {
		// The dialog returns null when cancelled, and then nothing is saved.
		String path = new FileDialog(getSite().getShell(), SWT.SAVE).open();
		try {
			if (path != null) diffView.saveAs(path);
		} catch (IOException ex) {
			MessageDialog.openError(getSite().getShell(), "GarmeDor", "Cannot save: " + ex.getMessage());
		}
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		if (adapter == DiffView.class) return adapter.cast(diffView);
		// The find and replace command asks for this adapter, which comes from the DiffView.
		if (adapter == IFindReplaceTarget.class) return adapter.cast(diffView.findReplaceTarget());
		return super.getAdapter(adapter);
	}
}
