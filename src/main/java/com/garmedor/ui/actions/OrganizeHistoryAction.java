/*
 * Opens a dialog listing the saved comparisons by name, with buttons to open or remove the
 * selected ones. The list follows the order of docBoss().docs(), so a selection index maps
 * straight to a DiffDoc. After a removal the history is saved and the list refilled to keep that
 * match.
 */
package com.garmedor.ui.actions;

import com.garmedor.App;
import com.garmedor.DiffDoc;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchWindow;

/** History > Organize: the saved comparisons, to open or remove. */
public class OrganizeHistoryAction extends BaseAction {
	/**
	 * Custom button ids start at CLIENT_ID so they stay clear of JFace's own ids.
	 */
	public static final int OPEN = IDialogConstants.CLIENT_ID, REMOVE = IDialogConstants.CLIENT_ID + 1;

	/** Lists the saved comparisons; Open opens the selected ones, Remove drops them from the history. */
	public static class HistoryDialog extends Dialog {
		private org.eclipse.swt.widgets.List list;

		public HistoryDialog(IWorkbenchWindow window) {
			super(window.getShell());
		}

		@Override
		protected void configureShell(org.eclipse.swt.widgets.Shell shell) {
			super.configureShell(shell);
			shell.setText("History");
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite area = (Composite)super.createDialogArea(parent);
			// SWT.MULTI lets several comparisons be opened or removed at once.
			list = new org.eclipse.swt.widgets.List(area, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
			list.setLayoutData(new GridData(400, 250));
			fill();
			return area;
		}

		private void fill() {
			// Cleared first, so refilling after a removal does not duplicate names.
			list.removeAll();
			for (DiffDoc doc : App.instance().docBoss().docs())
				list.add(doc.getName());
		}

		public org.eclipse.swt.widgets.List list() {
			return list;
		}

		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			createButton(parent, OPEN, "&Open", true);
			createButton(parent, REMOVE, "&Remove", false);
			createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, false);
		}

		@Override
		public void buttonPressed(int id) {
			// The selection is mapped before anything changes, e.g. rows 0 and 2 pick docs 0 and 2
			// of the current list.
			List<DiffDoc> docs = App.instance().docBoss().docs();
			DiffDoc[] selected = new DiffDoc[list.getSelectionCount()];
			int[] indices = list.getSelectionIndices();
			for (int i = 0; i < indices.length; i++)
				selected[i] = docs.get(indices[i]);
			if (id == OPEN) {
				// The dialog closes before the views open; the selection was already read, so the
				// list is not needed afterwards.
				close();
				for (DiffDoc doc : selected)
					App.instance().viewBoss().viewDoc(doc, true);
			} else if (id == REMOVE) {
				for (DiffDoc doc : selected)
					App.instance().docBoss().remove(doc);
				// Saved so the removal persists; fill then rebuilds the list to stay aligned with
				// docs().
				App.instance().docBoss().save();
				fill();
			} else
				close();
		}
	}

	public OrganizeHistoryAction(IWorkbenchWindow window) {
		super("organizeHistory", window);
	}

	@Override
	public void run() {
		new HistoryDialog(window()).open();
	}
}
