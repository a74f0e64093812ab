/*
 * Cancels the comparison a CompareView is running when that view is the window's active
 * comparison. Any other active part makes run do nothing.
 */
package com.garmedor.ui.actions;

import com.garmedor.ui.CompareView;

import java.util.ResourceBundle;

import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

/** Cancel: stops the running comparison of the active folder comparison. */
public class StopAction extends BaseAction {
	public StopAction(ResourceBundle bundle, IWorkbenchWindow window) {
		super(bundle, "StopAction.", "cancel", window, AS_PUSH_BUTTON);
		ActionMaker.track(this);
	}

	@Override
	public void run() {
		IWorkbenchPart part = ActionMaker.comparison(window());
		if (part instanceof CompareView) ((CompareView)part).cancel();
	}

	@Override
	public void update() {
		IWorkbenchPart part = ActionMaker.comparison(window());
		// Enabled only while the active part is a CompareView whose isComparing is true.
		setEnabled(part instanceof CompareView && ((CompareView)part).isComparing());
	}
}
