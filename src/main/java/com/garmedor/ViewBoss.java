/*
 * Turns input maps into shown comparisons. createDocView either fills the active empty file
 * comparison or gets a DiffDoc from the doc manager, and show opens it in the given or active
 * window, as a CompareView for folders or a CompareEditor for files. openEmpty and showCompareView
 * build unnamed or named DiffDocs directly and show them. Part activation and closing update a
 * doc's lastUse and hasOpenView and refresh the state of every action.
 */
package com.garmedor;

import com.garmedor.interfaces.IDiffDoc;
import com.garmedor.interfaces.IViewBoss;
import com.garmedor.script.Role;
import com.garmedor.ui.CompareEditor;
import com.garmedor.ui.CompareView;
import com.garmedor.ui.DocInput;
import com.garmedor.ui.UIUtil;
import com.garmedor.ui.actions.ActionMaker;
import com.deltopia.io.ContentType;
import com.deltopia.io.FileType;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Opens comparisons in CompareEditors (files) and CompareViews (folders). */
public class ViewBoss implements IViewBoss {
	private static final Logger LOG = LoggerFactory.getLogger(ViewBoss.class);

	@Override
	public IDiffDoc createDocView(Map<Role, UriInfo> uris, IWorkbenchWindow window, String name, boolean forceNew,
			UriInfo merged, boolean fillEmpty, boolean activate) {
		if (uris.isEmpty()) return null;
		// The caller's map is changed: a comparison given only ONE gets an empty TWO of the same
		// file type, so it has two panes.
		uris.putIfAbsent(Role.TWO, new UriInfo("", uris.get(Role.ONE).fileType));
		IWorkbenchPart activePart = ActionMaker.comparison(UIUtil.getActiveWindow());
		// EnumMap iterates REF, ONE, TWO, so the file type checked is that of the first role
		// present; folder inputs never fill an empty editor.
		if (fillEmpty && activePart instanceof CompareEditor && ((CompareEditor)activePart).getDoc().getName() == null
				&& uris.values().iterator().next().fileType == FileType.FILE) {
			DiffDoc empty = ((CompareEditor)activePart).getDoc();
			// The empty editor's own DiffDoc is reused, so its part stays open and only reloads
			// with the new inputs.
			uris.forEach(empty::setUri);
			empty.setMerged(merged);
			App.instance().docBoss().adopt(empty);
			((CompareEditor)activePart).diffView().reload();
			return empty;
		}
		// Otherwise the doc manager supplies the doc; with forceNew false it may return the one it
		// already holds for the same inputs.
		DiffDoc doc = App.instance().docBoss().add(uris, name, merged, forceNew);
		show(doc, window, activate);
		return doc;
	}

	@Override
	public void viewDoc(IDiffDoc doc, boolean activate) {
		show((DiffDoc)doc, null, activate);
	}

	private void show(DiffDoc doc, IWorkbenchWindow window, boolean activate) {
		IWorkbenchPage page = (window != null ? window : UIUtil.getActiveWindow()).getActivePage();
		doc.lastUse = System.currentTimeMillis();
		try {
			// Each folder doc gets its own view instance through its secondary id; VIEW_CREATE
			// opens the view without giving it focus.
			if (doc.fileType() == FileType.FOLDER)
				((CompareView)page.showView(UIUtil.COMPARE_VIEW_ID, CompareView.secondaryId(doc),
						activate ? IWorkbenchPage.VIEW_ACTIVATE : IWorkbenchPage.VIEW_CREATE)).setDoc(doc);
			else
				page.openEditor(new DocInput(doc, () -> doc.getName() == null ? "Untitled" : doc.getName()), CompareEditor.ID, activate);
			// Unnamed empty comparisons are shown but not marked as having an open view.
			doc.hasOpenView = doc.getName() != null;
		} catch (PartInitException ex) {
			LOG.error("Cannot open " + doc.getName(), ex);
		}
	}

	@Override
	public void setActiveWorkbenchPart(IWorkbenchPart part) {
		DiffDoc doc = docOf(part);
		if (doc != null) doc.lastUse = System.currentTimeMillis();
		ActionMaker.updateAll();
	}

	/** @return the comparison a CompareEditor or CompareView shows, or null */
	public static DiffDoc docOf(IWorkbenchPart part) {
		return part instanceof CompareEditor ? ((CompareEditor)part).getDoc()
				: part instanceof CompareView ? ((CompareView)part).getDoc() : null;
	}

	@Override
	public void partClosed(IWorkbenchPart part) {
		DiffDoc doc = docOf(part);
		// During workbench shutdown the flag keeps its value.
		if (doc != null && !PlatformUI.getWorkbench().isClosing()) doc.hasOpenView = false;
		ActionMaker.updateAll();
	}

	@Override
	public IDiffDoc openCompareEditor(ContentType contentType) {
		// Reuses the first unnamed editor of the active window instead of opening a second empty
		// one.
		for (CompareEditor e : UIUtil.getCompareEditors(UIUtil.getActiveWindow()))
			if (e.getDoc().getName() == null) {
				e.getSite().getPage().activate(e);
				return e.getDoc();
			}
		return openEmpty(2);
	}

	/** Opens an empty text comparison with 2 or 3 panes; it has no name until it gets inputs. */
	public DiffDoc openEmpty(int panes) {
		Map<Role, UriInfo> uris = new EnumMap<>(Role.class);
		for (int i = 0; i < panes; i++)
			uris.put(new Role[] { Role.ONE, Role.TWO, Role.REF }[i], new UriInfo("", FileType.FILE));
		// Built directly with a null name, not through the doc manager's add.
		DiffDoc doc = new DiffDoc(null, uris, null);
		show(doc, null, true);
		return doc;
	}

	@Override
	public IDiffDoc showCompareView(IWorkbenchWindow window, String name) {
		Map<Role, UriInfo> uris = new EnumMap<>(Role.class);
		// Both folders are empty, so CompareView.compare shows the view without starting a walk.
		uris.put(Role.ONE, new UriInfo("", FileType.FOLDER));
		uris.put(Role.TWO, new UriInfo("", FileType.FOLDER));
		DiffDoc doc = new DiffDoc(name, uris, null);
		show(doc, window, true);
		return doc;
	}
}
