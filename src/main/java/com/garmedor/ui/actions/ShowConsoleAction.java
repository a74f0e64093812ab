/*
 * Calls ScriptDoc.console() and then shows the workbench Console view. A PartInitException from
 * showing the view is reported through showError rather than thrown.
 */
package com.garmedor.ui.actions;

import com.garmedor.ScriptDoc;

import java.util.ResourceBundle;

import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.console.IConsoleConstants;

/** Window > Show Console: the Console view with the GarmeDor console. */
public class ShowConsoleAction extends BaseAction {
	public ShowConsoleAction(ResourceBundle bundle, IWorkbenchWindow window) {
		super(bundle, "ShowConsoleAction.", "showConsole", window, AS_PUSH_BUTTON);
	}

	@Override
	public void run() {
		try {
			ScriptDoc.console();
			window().getActivePage().showView(IConsoleConstants.ID_CONSOLE_VIEW);
		} catch (PartInitException ex) {
			showError(ex.getMessage());
		}
	}
}
