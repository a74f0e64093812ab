/*
 * Closes every editor of the active page, then hides each compare view of the window.
 */
package com.garmedor.ui.actions;

import com.garmedor.ui.CompareView;
import com.garmedor.ui.UIUtil;

import java.util.ResourceBundle;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;

/** Close All: every comparison editor and view; unsaved ones are asked for. */
public class CloseAllAction extends BaseAction {
	public CloseAllAction(ResourceBundle bundle, String prefix, IWorkbenchWindow window) {
		super(bundle, prefix, "closeAll", window, AS_PUSH_BUTTON);
	}

	@Override
	public void run() {
		IWorkbenchPage page = window().getActivePage();
		// closeAllEditors(true) asks about unsaved editors and returns false when the user
		// cancels; then the views stay open too, and without an active page nothing happens.
		if (page == null || !page.closeAllEditors(true)) return;
		for (CompareView view : UIUtil.getCompareViews(window()))
			page.hideView(view);
	}
}
