/*
 * Compares the active comparison again. A CompareView recompares itself, while a part adapted to a
 * DiffView reloads its inputs once the user agrees to discard changes.
 */
package com.garmedor.ui.actions;

import com.garmedor.ui.CompareView;
import com.garmedor.ui.DiffView;

import java.util.ResourceBundle;

import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

/** Compare: reads the inputs of the active comparison again and compares them. */
public class CompareAction extends BaseAction {
	public CompareAction(ResourceBundle bundle, IWorkbenchWindow window, boolean forceText) {
		// forceText picks the tool bar id compareTB.
		super(bundle, "CompareAction.", forceText ? "compareTB" : "compare", window, AS_PUSH_BUTTON);
		// Joins ActionMaker's tracked list, so it is enabled only while a comparison is active.
		needsComparison();
	}

	@Override
	public void run() {
		IWorkbenchPart part = ActionMaker.comparison(window());
		DiffView diffView = ActionMaker.diffView(window());
		if (part instanceof CompareView)
			((CompareView)part).compare();
		else if (diffView != null && diffView.confirmDiscard()) diffView.reload();
	}
}
