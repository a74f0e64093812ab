/*
 * Asks for a left and a right path with a directory or file dialog, chosen by the file type the
 * subclass gives, and opens a comparison view of the two. As its submenu's listener, it adds
 * itself, a separator and the newest saved comparisons of that type, each as an action that
 * reopens that comparison.
 */
package com.garmedor.ui.actions;

import com.garmedor.App;
import com.garmedor.UriInfo;
import com.garmedor.interfaces.IDiffDoc;
import com.garmedor.script.Role;
import com.deltopia.io.FileType;

import java.util.EnumMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener2;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Lets the user pick the left and then the right file (or folder) and opens their comparison; as
 * the listener of its submenu it refills it with itself and the recent comparisons of its type.
 */
public abstract class ComparePickAction extends BaseAction implements IMenuListener2 {
	/**
	 * The most recent comparisons the submenu lists.
	 */
	private static final int RECENT = 10;
	private final FileType fileType;

	protected ComparePickAction(ResourceBundle bundle, String prefix, String id, IWorkbenchWindow window, boolean forceText,
			FileType fileType) {
		// The tool bar variant gets TB appended, e.g. compareFiles becomes compareFilesTB.
		super(bundle, prefix, forceText ? id + "TB" : id, window, AS_PUSH_BUTTON);
		this.fileType = fileType;
	}

	@Override
	public void run() {
		Map<Role, UriInfo> uris = new EnumMap<>(Role.class);
		// Role ONE is the left input and TWO the right, picked in that order.
		for (Role role : new Role[] { Role.ONE, Role.TWO }) {
			String title = "Select the " + (role == Role.ONE ? "left" : "right") + " " + fileType.name().toLowerCase();
			String path;
			if (fileType == FileType.FOLDER) {
				DirectoryDialog dialog = new DirectoryDialog(shell());
				dialog.setText(title);
				path = dialog.open();
			} else {
				FileDialog dialog = new FileDialog(shell(), SWT.OPEN);
				dialog.setText(title);
				path = dialog.open();
			}
			// Cancelling either dialog aborts without opening anything, even after the left path
			// was chosen.
			if (path == null) return;
			uris.put(role, new UriInfo(path));
		}
		App.instance().viewBoss().createDocView(uris, window(), null, false, null, false, true);
	}

	@Override
	public void menuAboutToShow(IMenuManager manager) {
		manager.add(this);
		manager.add(new Separator());
		int n = 0;
		// Walks the saved comparisons from the end of their order; n counts entries so the loop
		// breaks once RECENT are added, e.g. with 15 saved only 10 appear.
		for (final IDiffDoc doc : App.instance().docBoss().getAll(fileType, false).descendingSet()) {
			if (n++ == RECENT) break;
			// doc is final so the anonymous action can keep it and reopen that comparison when
			// chosen.
			manager.add(new Action(doc.getName()) {
				@Override
				public void run() {
					App.instance().viewBoss().viewDoc(doc, true);
				}
			});
		}
	}

	/**
	 * Required by IMenuListener2; nothing is done when the submenu hides.
	 */
	@Override
	public void menuAboutToHide(IMenuManager manager) {
	}
}
