/*
 * Runs History > Export or History > Import. The export flag, set at construction, picks the
 * action id, the dialog kind and the doc manager call that runs. run() asks for a file and hands
 * it to run(File), which can also be called directly.
 */
package com.garmedor.sessions;

import com.garmedor.App;
import com.garmedor.ui.actions.BaseAction;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbenchWindow;

/** History > Export writes the history to a file; Import adds the comparisons of such a file. */
public class ExportImportAction extends BaseAction {
	private final boolean export;

	public ExportImportAction(IWorkbenchWindow window, boolean export) {
		super(export ? "exportHistory" : "importHistory", window);
		this.export = export;
	}

	@Override
	public void run() {
		FileDialog dialog = new FileDialog(shell(), export ? SWT.SAVE : SWT.OPEN);
		dialog.setFilterExtensions(new String[] { "*.xml", "*" });
		String path = dialog.open();
		// A cancelled dialog returns null, and then nothing happens.
		if (path != null) run(new File(path));
	}

	public void run(File file) {
		try {
			if (export)
				App.instance().docBoss().exportTo(file);
			else
				App.instance().docBoss().importFrom(file);
		} catch (Exception ex) {
			showError("Cannot read " + file + ": " + ex.getMessage());
		}
	}
}
