package com.garmedor.interfaces;

import com.deltopia.io.FileType;

import java.util.NavigableSet;

import org.eclipse.ui.IWorkbenchWindow;

/** Keeps the history of comparisons. */
public interface IDocBoss {
	/** @return the comparison named by key (a name, or a path to no file whose last part is a name), or null */
	IDiffDoc get(String key);

	/** @return the comparisons of a type, ordered by last use, the most recent last */
	NavigableSet<IDiffDoc> getAll(FileType fileType, boolean onlyThoseWithOpenView);

	/** Asks for unsaved panes; @return false when the user cancels */
	boolean saveEditors(IWorkbenchWindow window);
}
