/*
 * Puts a file drop target on the target's control and forwards each drop to it. The target can
 * call getDroppedFiles on the event to keep only the files it accepts. uriInfosFromFiles turns a
 * file list into a role map by treating the paths like command-line arguments.
 */
package com.garmedor.ui;

import com.garmedor.UriInfo;
import com.garmedor.script.Role;
import com.deltopia.io.FileInfo;
import com.deltopia.ui.dnd.IFileDropTarget;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.FileTransfer;

/** Takes files dropped on the target's control and hands them to the target. */
public class FileDnDProcessor {
	public static Map<Role, UriInfo> uriInfosFromFiles(List<File> files) {
		List<String> paths = new ArrayList<>();
		files.forEach(f -> paths.add(f.getPath()));
		// The paths go through the same processing as launch arguments, so a drop and a launch map
		// files to roles alike.
		return UriInfo.processCmdLineArgs(paths);
	}

	private final IFileDropTarget target;
	private final DropTargetListener listener = new DropTargetAdapter() {
		@Override
		public void dragEnter(DropTargetEvent event) {
			// Forces a copy, whatever operation the drag asked for, so the drag source is not told
			// to delete the files as after a move.
			event.detail = DND.DROP_COPY;
		}

		@Override
		public void drop(DropTargetEvent event) {
			target.dropped(event);
		}
	};

	public FileDnDProcessor(IFileDropTarget target) {
		this.target = target;
		DropTarget dropTarget = new DropTarget(target.control(), DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_DEFAULT);
		dropTarget.setTransfer(FileTransfer.getInstance());
		dropTarget.addDropListener(listener);
	}

	/** @return the dropped files the target accepts */
	public List<File> getDroppedFiles(DropTargetEvent event) {
		List<File> files = new ArrayList<>();
		// FileTransfer delivers paths as a String array; any other data gives an empty list, and
		// each path is checked through accepts before it is kept.
		if (event.data instanceof String[]) for (String name : (String[])event.data)
			if (target.accepts(new FileInfo(new File(name)))) files.add(new File(name));
		return files;
	}

	public DropTargetListener dropTargetListener() {
		return listener;
	}
}
