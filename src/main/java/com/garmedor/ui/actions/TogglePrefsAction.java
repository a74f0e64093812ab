/*
 * A check-box action that flips ignore-white-space on the active DiffView's document; its enabled
 * and checked states follow that view.
 */
package com.garmedor.ui.actions;

import com.garmedor.ui.DiffView;

import java.util.ResourceBundle;

import org.eclipse.ui.IWorkbenchWindow;

/** selectedPrefs (tool bar): ignore white space on or off for the active comparison only. */
public class TogglePrefsAction extends BaseAction {
	public TogglePrefsAction(ResourceBundle bundle, IWorkbenchWindow window) {
		super(bundle, "TogglePrefsAction.", "selectedPrefs", window, AS_CHECK_BOX);
		ActionMaker.track(this);
	}

	@Override
	public void run() {
		DiffView diffView = ActionMaker.diffView(window());
		if (diffView != null) diffView.toggleIgnoreWhiteSpace();
		// Refreshed right after the toggle so the check mark shows the new state without waiting
		// for the next tracked update.
		update();
	}

	@Override
	public void update() {
		DiffView diffView = ActionMaker.diffView(window());
		setEnabled(diffView != null);
		setChecked(diffView != null && diffView.doc().ignoreWhiteSpace());
	}
}
