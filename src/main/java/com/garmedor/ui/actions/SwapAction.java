/*
 * A tool-bar push button that delegates to ActionMaker.SWAP_MENU_0. run performs it and shows any
 * IOException message, and update enables the button when canRun holds for the window.
 */
package com.garmedor.ui.actions;

import java.util.ResourceBundle;

import org.eclipse.ui.IWorkbenchWindow;

/** Swap (tool bar): ONE and TWO change places. */
public class SwapAction extends BaseAction {
	public SwapAction(ResourceBundle bundle, IWorkbenchWindow window) {
		super(bundle, "SwapAction.", "swap", window, AS_PUSH_BUTTON);
		ActionMaker.track(this);
	}

	@Override
	public void run() {
		try {
			ActionMaker.SWAP_MENU_0.perform(window());
		} catch (java.io.IOException ex) {
			showError(ex.getMessage());
		}
	}

	@Override
	public void update() {
		setEnabled(ActionMaker.SWAP_MENU_0.canRun(window()));
	}
}
