/*
 * Serves both Script > New and Script > Open. New opens a script with a null path; Open asks for a
 * file first. For Open's menu it adds up to RECENT recent scripts, each reopening its path.
 */
package com.garmedor.ui.actions;

import com.garmedor.App;
import com.garmedor.ScriptDoc;
import com.garmedor.interfaces.IScriptDoc;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener2;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbenchWindow;

/** Script > New (open false) or Open (open true); Open adds the recent scripts to the menu. */
public class OpenScriptAction extends BaseAction implements IMenuListener2 {
	private static final int RECENT = 10;
	private final boolean open;

	public OpenScriptAction(IWorkbenchWindow window, boolean open) {
		super(open ? "openScript" : "newScript", window);
		this.open = open;
	}

	@Override
	public void run() {
		// Open does nothing when the file dialog is cancelled; New always calls openScript with
		// null.
		String path = open ? new FileDialog(shell(), SWT.OPEN).open() : null;
		if (!open || path != null) App.instance().scriptBoss().openScript(path, true);
	}

	@Override
	public void menuAboutToShow(IMenuManager manager) {
		int n = 0;
		for (IScriptDoc doc : App.instance().scriptBoss().scriptDocs().descendingSet()) {
			// The cast gives access to the path field the menu action uses.
			final ScriptDoc script = (ScriptDoc)doc;
			// Breaks once 10 scripts have been added.
			if (n++ == RECENT) break;
			manager.add(new Action(script.getName()) {
				@Override
				public void run() {
					App.instance().scriptBoss().openScript(script.path, true);
				}
			});
		}
	}

	@Override
	public void menuAboutToHide(IMenuManager manager) {
	}
}
