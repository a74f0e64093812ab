/*
 * Opens the workbench preference dialog with GarmeDor's PrefPage selected, on the shell of the
 * given or active window.
 */
package com.garmedor.ui.actions;

import com.garmedor.ui.PrefPage;

import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.dialogs.PreferencesUtil;

/** Edit > Preferences: the preference dialog on GarmeDor's page. */
public class OpenPrefsAction extends BaseAction {
	public OpenPrefsAction(IWorkbenchWindow window) {
		super("openPrefs", window);
	}

	@Override
	public void run() {
		// The null arguments show every page and pass no data.
		PreferencesUtil.createPreferenceDialogOn(shell(), PrefPage.ID, null, null).open();
	}
}
