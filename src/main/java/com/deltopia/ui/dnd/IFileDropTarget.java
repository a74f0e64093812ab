/*
 * Contract for a drop target: a test for each FileInfo, a handler for the drop event, and the SWT
 * listener and control it uses.
 */
package com.deltopia.ui.dnd;

import com.deltopia.io.FileInfo;

import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.widgets.Control;

public interface IFileDropTarget {
	boolean accepts(FileInfo info);

	void dropped(DropTargetEvent event);

	DropTargetListener dropTargetListener();

	Control control();
}
