/*
 * After confirmation, resets every PrefKey in the preference store to its default and saves the
 * store. A save failure is reported in an error dialog.
 */
package com.garmedor.ui.actions;

import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;

import java.io.IOException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPersistentPreferenceStore;

/** Edit > Default Preferences: every preference back to its default after a confirmation. */
public class OpenDefaultPrefsAction extends BaseAction {
	public OpenDefaultPrefsAction() {
		// No window is passed, so shell() uses the active window's shell.
		super("openDefaultPrefs", null);
	}

	@Override
	public void run() {
		if (!MessageDialog.openConfirm(shell(), "GarmeDor", "Set every preference back to its default?")) return;
		for (PrefKey key : PrefKey.values())
			PrefUtil.getPrefStore().setToDefault(key.name());
		// Saving writes the reset values out at once; an IOException from it goes to the error
		// below.
		try {
			((IPersistentPreferenceStore)PrefUtil.getPrefStore()).save();
		} catch (IOException ex) {
			showError("Cannot save the preferences: " + ex.getMessage());
		}
	}
}
