package com.garmedor.interfaces;

import com.garmedor.UriInfo;
import com.garmedor.script.Role;
import com.deltopia.io.ContentType;

import java.util.Map;

import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

/** Opens the views of comparisons. */
public interface IViewBoss {
	/**
	 * Opens a comparison of uris (a CompareEditor for files, a CompareView for folders) and adds it to
	 * the history.
	 *
	 * @param window the window, null for the active one
	 * @param name the history name, null for one made from the inputs
	 * @param forceNew false reuses the comparison of the same inputs from the history
	 * @param merged where Save writes the ONE pane, or null
	 * @param fillEmpty true fills the active empty comparison instead of opening another
	 * @return the comparison, or null when uris is empty
	 */
	IDiffDoc createDocView(Map<Role, UriInfo> uris, IWorkbenchWindow window, String name, boolean forceNew,
			UriInfo merged, boolean fillEmpty, boolean activate);

	void viewDoc(IDiffDoc doc, boolean activate);

	void setActiveWorkbenchPart(IWorkbenchPart part);

	void partClosed(IWorkbenchPart part);

	/** Opens an empty text comparison. */
	IDiffDoc openCompareEditor(ContentType contentType);

	/** Opens an empty folder comparison. */
	IDiffDoc showCompareView(IWorkbenchWindow window, String name);
}
