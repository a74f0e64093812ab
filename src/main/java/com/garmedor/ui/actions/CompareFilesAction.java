package com.garmedor.ui.actions;

import com.deltopia.io.FileType;

import java.util.ResourceBundle;

import org.eclipse.ui.IWorkbenchWindow;

/** File > Compare Files: pick two files; its submenu lists the recent file comparisons. */
public class CompareFilesAction extends ComparePickAction {
	public CompareFilesAction(ResourceBundle bundle, IWorkbenchWindow window, boolean forceText) {
		super(bundle, "CompareFilesAction.", "compareFiles", window, forceText, FileType.FILE);
	}
}
