/*
 * Keeps the DiffDoc comparisons in a list that is read from history.xml in the plugin state
 * location on the first docs() call and written back only by save or exportTo. Lookups match by
 * name. add reuses a comparison with the same inputs or creates one under a name made unique with
 * a -2, -3 suffix. importFrom merges a history file, taking the instance from any open compare
 * editor or view with the same name.
 */
package com.garmedor;

import com.garmedor.interfaces.IDiffDoc;
import com.garmedor.interfaces.IDocBoss;
import com.garmedor.product.application.internal.ApplicationProductPlugin;
import com.garmedor.script.Role;
import com.garmedor.ui.CompareEditor;
import com.garmedor.ui.CompareView;
import com.garmedor.ui.UIUtil;
import com.deltopia.io.FileType;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;

import org.eclipse.ui.IMemento;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.XMLMemento;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The history of comparisons, kept in the workspace. */
public class DocBoss implements IDocBoss {
	private static final Logger LOG = LoggerFactory.getLogger(DocBoss.class);
	/**
	 * Oldest first, with the name breaking ties so docs used at the same moment are all kept; two
	 * docs with equal time and name collapse into one entry of the set.
	 */
	private static final Comparator<IDiffDoc> BY_LAST_USE = Comparator
			.<IDiffDoc> comparingLong(d -> ((DiffDoc)d).lastUse).thenComparing(IDiffDoc::getName);
	private List<DiffDoc> docs;

	public static File historyFile() {
		return ApplicationProductPlugin.getDefault().getStateLocation().append("history.xml").toFile();
	}

	public synchronized List<DiffDoc> docs() {
		// The list is assigned before importFrom runs, because importFrom calls get and so docs()
		// again; a read error is only logged and keeps the docs added before it.
		if (docs == null) {
			docs = new ArrayList<>();
			try {
				if (historyFile().exists()) importFrom(historyFile());
			} catch (IOException | WorkbenchException ex) {
				LOG.error("Cannot read the history", ex);
			}
		}
		return docs;
	}

	@Override
	public IDiffDoc get(String key) {
		// A key naming an existing file must match exactly; otherwise its last path part also
		// matches, so a missing /x/a.txt finds a doc named a.txt.
		String name = new File(key).exists() ? key : new File(key).getName();
		for (DiffDoc doc : docs())
			if (doc.getName().equals(key) || doc.getName().equals(name)) return doc;
		return null;
	}

	@Override
	public NavigableSet<IDiffDoc> getAll(FileType fileType, boolean onlyThoseWithOpenView) {
		NavigableSet<IDiffDoc> set = new TreeSet<>(BY_LAST_USE);
		for (DiffDoc doc : docs())
			if (doc.fileType() == fileType && (doc.hasOpenView || !onlyThoseWithOpenView)) set.add(doc);
		return set;
	}

	@Override
	public boolean saveEditors(IWorkbenchWindow window) {
		// Having no active page counts as success; otherwise saveAllEditors(true) asks the user
		// first and returns false if the user cancels.
		return window.getActivePage() == null || window.getActivePage().saveAllEditors(true);
	}

	/**
	 * @return unless forceNew the comparison of the same inputs, else a new one in the history under a
	 * free name
	 */
	public DiffDoc add(Map<Role, UriInfo> uris, String name, UriInfo merged, boolean forceNew) {
		for (DiffDoc doc : docs())
			if (!forceNew && doc.sameInputs(uris) && (name == null || name.equals(doc.getName()))) {
				doc.setMerged(merged);
				uris.forEach(doc::setUri);
				return doc;
			}
		// New names come from the input file names, so ONE a.txt and TWO b.txt give a.txt-b.txt,
		// or a.txt-b.txt-2 if that name is taken.
		DiffDoc doc = new DiffDoc(freeName(name != null ? name : nameOf(uris)), uris, merged);
		docs().add(doc);
		return doc;
	}

	/** Adds a comparison that had no inputs when it opened under a free name. */
	public void adopt(DiffDoc doc) {
		doc.setName(freeName(nameOf(doc.uris())));
		docs().add(doc);
	}

	private static String nameOf(Map<Role, UriInfo> uris) {
		StringBuilder sb = new StringBuilder();
		for (Role role : new Role[] { Role.ONE, Role.TWO, Role.REF })
			if (uris.containsKey(role)) sb.append(sb.length() > 0 ? "-" : "").append(new File(uris.get(role).path).getName());
		return sb.toString();
	}

	private String freeName(String base) {
		String name = base;
		// Suffixes start at 2, so a taken base x gives x-2, then x-3, until get finds no doc with
		// that name.
		for (int i = 2; get(name) != null; i++)
			name = base + "-" + i;
		return name;
	}

	public void remove(IDiffDoc doc) {
		docs().remove(doc);
	}

	public void clear() {
		docs().clear();
	}

	public void save() {
		try {
			exportTo(historyFile());
		} catch (IOException ex) {
			LOG.error("Cannot save the history", ex);
		}
	}

	public void exportTo(File file) throws IOException {
		XMLMemento root = XMLMemento.createWriteRoot("history");
		for (DiffDoc doc : docs())
			doc.save(root.createChild("doc"));
		// FileWriter overwrites the file and uses the platform's default charset.
		try (Writer writer = new FileWriter(file)) {
			root.save(writer);
		}
	}

	/** Adds the comparisons of a history file that are not there yet. */
	public void importFrom(File file) throws IOException, WorkbenchException {
		try (Reader reader = new FileReader(file)) {
			for (IMemento m : XMLMemento.createReadRoot(reader).getChildren("doc")) {
				DiffDoc doc = DiffDoc.load(m);
				// Docs from any file but the workspace history lose their open flag, so only the
				// workspace history can mark docs as open.
				if (!file.equals(historyFile())) doc.hasOpenView = false;
				// A doc already shown in an editor or view is replaced by that instance, so the
				// history and the UI share one object.
				for (CompareEditor e : UIUtil.getCompareEditors(UIUtil.getActiveWindow()))
					if (doc.getName().equals(e.getDoc().getName())) doc = e.getDoc();
				for (CompareView v : UIUtil.getCompareViews(UIUtil.getActiveWindow()))
					if (doc.getName().equals(v.getDoc().getName())) doc = v.getDoc();
				// Names already present are skipped, so importing the same file twice adds
				// nothing.
				if (get(doc.getName()) == null) docs().add(doc);
			}
		}
	}
}
