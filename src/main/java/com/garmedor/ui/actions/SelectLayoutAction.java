/*
 * A tool-bar push button that calls switchLayout on the window's active DiffView. Its update
 * enables it only while such a view exists, and the constructor hands it to ActionMaker.track.
 */
package com.garmedor.ui.actions;

import com.garmedor.ui.DiffView;

import java.util.ResourceBundle;

import org.eclipse.ui.IWorkbenchWindow;

/** Switch Layout (tool bar): the active comparison's panes side by side or stacked. */
public class SelectLayoutAction extends BaseAction {
	public SelectLayoutAction(ResourceBundle bundle, IWorkbenchWindow window, IActionAccessor accessor) {
		super(bundle, "SelectLayoutAction.", "switchLayout", window, AS_PUSH_BUTTON);
		ActionMaker.track(this);
	}

	@Override
	public void run() {
		DiffView diffView = ActionMaker.diffView(window());
		if (diffView != null) diffView.switchLayout();
	}

	@Override
	public void update() {
		setEnabled(ActionMaker.diffView(window()) != null);
	}
}
