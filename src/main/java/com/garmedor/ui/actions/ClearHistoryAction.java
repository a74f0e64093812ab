/*
 * Empties the saved comparison history after the user confirms, then saves it so the emptied
 * history persists.
 */
package com.garmedor.ui.actions;

import com.garmedor.App;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchWindow;

/** History > Clear: empties the history after a confirmation. */
public class ClearHistoryAction extends BaseAction {
	public ClearHistoryAction(IWorkbenchWindow window) {
		super("clearHistory", window);
	}

	@Override
	public void run() {
		// Cancel leaves the history untouched.
		if (!MessageDialog.openConfirm(shell(), "GarmeDor", "Remove every saved comparison from the history?")) return;
		App.instance().docBoss().clear();
		App.instance().docBoss().save();
	}
}
