/*
 * Tracks script documents by absolute path; the list is read from scripts.xml in the plugin state
 * location on first use and written back by save. openScript finds or creates the ScriptDoc,
 * rereads its file, stamps its use time and can open it in a ScriptEditor. viewDoc and partClosed
 * keep each doc's open flag in step with the editors, except while the workbench is closing, so
 * the flags saved at exit still mark the scripts that were open.
 */
package com.garmedor;

import com.garmedor.interfaces.IScriptBoss;
import com.garmedor.interfaces.IScriptDoc;
import com.garmedor.product.application.internal.ApplicationProductPlugin;
import com.garmedor.ui.DocInput;
import com.garmedor.ui.ScriptEditor;
import com.garmedor.ui.UIUtil;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.NavigableSet;
import java.util.TreeSet;

import org.eclipse.ui.IMemento;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.XMLMemento;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The known scripts, kept in the workspace. */
public class ScriptBoss implements IScriptBoss {
	private static final Logger LOG = LoggerFactory.getLogger(ScriptBoss.class);
	private List<ScriptDoc> docs;

	private static File file() {
		return ApplicationProductPlugin.getDefault().getStateLocation().append("scripts.xml").toFile();
	}

	private synchronized List<ScriptDoc> docs() {
		if (docs == null) {
			docs = new ArrayList<>();
			// Any read error, including a malformed lastUse, is logged and keeps the scripts read
			// before it.
			if (file().exists()) try (Reader reader = new FileReader(file())) {
				for (IMemento m : XMLMemento.createReadRoot(reader).getChildren("script")) {
					ScriptDoc doc = new ScriptDoc(m.getString("path"));
					doc.lastUse = Long.parseLong(m.getString("lastUse"));
					doc.hasOpenView = Boolean.TRUE.equals(m.getBoolean("open"));
					docs.add(doc);
				}
			} catch (IOException | WorkbenchException | RuntimeException ex) {
				LOG.warn("Cannot read the scripts", ex);
			}
		}
		return docs;
	}

	@Override
	public IScriptDoc openScript(String path, boolean show) {
		String abs = path == null ? null : new File(path).getAbsolutePath();
		ScriptDoc doc = null;
		for (ScriptDoc d : docs())
			if (abs != null && abs.equals(d.path)) doc = d;
		if (doc == null) {
			doc = new ScriptDoc(abs);
			// An untitled script with a null path is returned but not added to the list, so save
			// does not record it.
			if (abs != null) docs().add(doc);
		}
		// Rereads the file on every open, replacing the doc's current text.
		doc.doLoad(null, null);
		doc.lastUse = System.currentTimeMillis();
		if (show) viewDoc(doc, true);
		return doc;
	}

	@Override
	public NavigableSet<IScriptDoc> scriptDocs() {
		// Oldest use first, then by name; two scripts with equal time and name collapse into one
		// entry.
		NavigableSet<IScriptDoc> set = new TreeSet<>(Comparator.<IScriptDoc> comparingLong(d -> ((ScriptDoc)d).lastUse)
				.thenComparing(d -> ((ScriptDoc)d).getName()));
		set.addAll(docs());
		return set;
	}

	/** Keeps a script saved under a new path. */
	public void add(ScriptDoc doc) {
		// contains compares by identity, since ScriptDoc does not override equals.
		if (!docs().contains(doc)) docs().add(doc);
	}

	@Override
	public void viewDoc(IScriptDoc doc, boolean activate) {
		try {
			// The flag is set only after openEditor succeeds; a PartInitException is logged and
			// leaves the flag as it was.
			UIUtil.getActiveWindow().getActivePage().openEditor(new DocInput(doc, ((ScriptDoc)doc)::getName), ScriptEditor.ID, activate);
			((ScriptDoc)doc).hasOpenView = true;
		} catch (PartInitException ex) {
			LOG.error("Cannot open the script", ex);
		}
	}

	@Override
	public void partClosed(IWorkbenchPart part) {
		// Skipped while the workbench is closing, so scripts still open at exit keep their flag
		// for save.
		if (part instanceof ScriptEditor && !PlatformUI.getWorkbench().isClosing())
			((ScriptEditor)part).model().hasOpenView = false;
	}

	public void save() {
		XMLMemento root = XMLMemento.createWriteRoot("scripts");
		for (ScriptDoc doc : docs()) {
			IMemento m = root.createChild("script");
			m.putString("path", doc.path);
			m.putString("lastUse", Long.toString(doc.lastUse));
			m.putBoolean("open", doc.hasOpenView);
		}
		// Overwrites scripts.xml in the platform's default charset; a write error is only logged.
		try (Writer writer = new FileWriter(file())) {
			root.save(writer);
		} catch (IOException ex) {
			LOG.error("Cannot save the scripts", ex);
		}
	}
}
