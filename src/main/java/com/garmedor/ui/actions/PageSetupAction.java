/*
 * Asks for the page orientation in a three-button question dialog and stores the answer in the
 * static orientation field, which PrintAction reads for each print job.
 */
package com.garmedor.ui.actions;

import java.util.ResourceBundle;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.ui.IWorkbenchWindow;

/** Page Setup: the page orientation Print and Print Preview use. */
public class PageSetupAction extends BaseAction {
	/** PrinterData.PORTRAIT or PrinterData.LANDSCAPE */
	public static int orientation = PrinterData.PORTRAIT;

	public PageSetupAction(ResourceBundle bundle, IWorkbenchWindow window, IActionAccessor accessor) {
		super(bundle, "PageSetupAction.", "pageSetup", window, AS_PUSH_BUTTON);
	}

	@Override
	public void run() {
		// The current orientation picks the default button: 1 for landscape, else 0.
		int choice = new MessageDialog(shell(), "Page Setup", null, "Page orientation:", MessageDialog.QUESTION,
				orientation == PrinterData.LANDSCAPE ? 1 : 0, "Portrait", "Landscape", IDialogConstants.CANCEL_LABEL).open();
		// Only 0 (Portrait) and 1 (Landscape) change it; Cancel returns 2, and neither that nor
		// any other result touches the stored value.
		if (choice == 0 || choice == 1) orientation = choice == 0 ? PrinterData.PORTRAIT : PrinterData.LANDSCAPE;
	}
}
