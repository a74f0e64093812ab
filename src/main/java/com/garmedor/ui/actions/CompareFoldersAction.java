package com.garmedor.ui.actions;

import com.deltopia.io.FileType;

import java.util.ResourceBundle;

import org.eclipse.ui.IWorkbenchWindow;

/** File > Compare Folders: pick two folders; its submenu lists the recent folder comparisons. */
public class CompareFoldersAction extends ComparePickAction {
	public CompareFoldersAction(ResourceBundle bundle, IWorkbenchWindow window, boolean forceText) {
		super(bundle, "CompareFoldersAction.", "compareFolders", window, forceText, FileType.FOLDER);
	}
}
