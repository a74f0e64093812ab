/*
 * Loads the saved layout for a window, saves it, and returns the layout object.
 */
package com.garmedor.interfaces;

import com.garmedor.ui.AppWindowLayout;

import org.eclipse.ui.IWorkbenchWindow;

public interface IStateBoss {
	void loadState(IWorkbenchWindow window);

	void saveState();

	AppWindowLayout appWindowLayout();
}
