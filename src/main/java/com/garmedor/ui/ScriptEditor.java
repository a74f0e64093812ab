/*
 * Editor part that shows a ScriptDoc's text in a TextViewer, with the model taken from the
 * DocInput. Every edit copies the whole text back into the model and marks the editor dirty,
 * firing the dirty property only on the first change. Saving writes through the model, or goes
 * through Save As when there is no path yet. Save As then stores the path, registers the script
 * and writes it.
 */
package com.garmedor.ui;

import com.garmedor.App;
import com.garmedor.ScriptDoc;
import com.deltopia.interfaces.IMvcView;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.part.EditorPart;

/** The editor of a script. */
public class ScriptEditor extends EditorPart implements IMvcView {
	public static final String ID = "com.garmedor.ui.scriptEditor";

	private TextViewer viewer;
	private boolean dirty;

	@Override
	public ScriptDoc model() {
		// Expects the input to be a DocInput holding a ScriptDoc; any other input makes this cast
		// throw.
		return (ScriptDoc)((DocInput)getEditorInput()).doc;
	}

	public boolean isUntitled() {
		return model().path == null;
	}

	public TextViewer viewer() {
		return viewer;
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) {
		setSite(site);
		setInput(input);
		setPartName(input.getName());
		setTitleToolTip(model().path);
	}

	@Override
	public void createPartControl(Composite parent) {
		viewer = new TextViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.getTextWidget().setFont(JFaceResources.getTextFont());
		viewer.setDocument(new Document(model().text));
		viewer.getDocument().addDocumentListener(new org.eclipse.jface.text.IDocumentListener() {
			@Override
			public void documentAboutToBeChanged(org.eclipse.jface.text.DocumentEvent event) {
			}

			@Override
			public void documentChanged(org.eclipse.jface.text.DocumentEvent event) {
				// The whole text is copied on every change, so the model stays equal to the
				// viewer.
				model().text = viewer.getDocument().get();
				// The event fires only on the change from clean to dirty, not on every keystroke.
				if (!dirty) {
					dirty = true;
					firePropertyChange(PROP_DIRTY);
				}
			}
		});
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// An untitled script has no path, so saving asks for one first.
		if (isUntitled())
			doSaveAs();
		else
			write();
	}

	private void write() {
		try {
			model().save();
			// Cleared only after a successful save; on IOException an error dialog shows and the
			// editor stays dirty.
			dirty = false;
			firePropertyChange(PROP_DIRTY);
		} catch (IOException ex) {
			MessageDialog.openError(getSite().getShell(), "GarmeDor", "Cannot save: " + ex.getMessage());
		}
	}

	@Override
	public boolean isSaveAsAllowed() {
		return true;
	}

	@Override
	public void doSaveAs() {
		String path = new FileDialog(getSite().getShell(), SWT.SAVE).open();
		// A cancelled dialog leaves the path and the dirty state as they were.
		if (path == null) return;
		// From here isUntitled is false, so later saves write directly.
		model().path = path;
		App.instance().scriptBoss().add(model());
		write();
		// The model's name replaces the name the input gave at init.
		setPartName(model().getName());
		setTitleToolTip(path);
	}
}
