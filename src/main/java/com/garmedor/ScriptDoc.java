/*
 * Holds a script's path and text, which it loads and saves as UTF-8, and runs the script line by
 * line. Each line is split into words; option words are picked out, the remaining words are
 * resolved as paths against the script's folder, and a comparison is created through the view
 * boss. Each line's result, or the reason it failed, is printed to a shared GarmeDor console.
 */
package com.garmedor;

import com.garmedor.interfaces.IScriptDoc;
import com.garmedor.product.application.internal.Application;
import com.garmedor.script.Role;
import com.garmedor.ui.CompareView;
import com.garmedor.ui.UIUtil;
import com.deltopia.interfaces.IMvcView;
import com.deltopia.io.FileType;
import com.deltopia.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.ui.IMemento;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * A script: one comparison a line, written as on the command line (paths, -title0/1/2=, -merged=);
 * blank lines and lines starting with # are skipped. Relative paths are taken from the script's folder.
 */
public class ScriptDoc implements IScriptDoc, IPersistable, IMvcView.Model {
	/**
	 * A word is a run of non-space characters, optionally containing one double-quoted part that
	 * may hold spaces, so -title1="My file" is a single word; the quotes are removed later.
	 */
	private static final Pattern WORD = Pattern.compile("(\\S*\"[^\"]*\"\\S*|\\S+)");
	public String path;
	public String text = "";
	public long lastUse = System.currentTimeMillis();
	public boolean hasOpenView;

	public ScriptDoc(String path) {
		this.path = path;
	}

	@Override
	public String getName() {
		// A null path means an untitled script.
		return path == null ? "Untitled script" : new File(path).getName();
	}

	@Override
	public boolean getHasOpenView() {
		return hasOpenView;
	}

	@Override
	public void doLoad(IMemento memento, String path) {
		// A given path replaces the current one before reading; when both are null, the text is
		// kept.
		if (path != null) this.path = path;
		try {
			if (this.path != null) text = Files.readString(new File(this.path).toPath(), StandardCharsets.UTF_8);
		} catch (IOException ex) {
			// A read error becomes the text itself, as a # line that runScript skips.
			text = "# Cannot read " + this.path + ": " + ex.getMessage();
		}
	}

	public void save() throws IOException {
		// With a null path, new File throws NullPointerException, so an untitled script needs a
		// path before it can be saved.
		Files.writeString(new File(path).toPath(), text, StandardCharsets.UTF_8);
	}

	/** @return the console named GarmeDor, added to the console view */
	public static MessageConsole console() {
		// An existing console with this name is reused, so every run writes to the same console.
		for (IConsole c : ConsolePlugin.getDefault().getConsoleManager().getConsoles())
			if (c.getName().equals("GarmeDor")) return (MessageConsole)c;
		MessageConsole console = new MessageConsole("GarmeDor", null);
		ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { console });
		return console;
	}

	@Override
	public void runScript() {
		lastUse = System.currentTimeMillis();
		MessageConsole console = console();
		ConsolePlugin.getDefault().getConsoleManager().showConsoleView(console);
		// try-with-resources closes the stream, and an IOException from closing it is ignored.
		try (MessageConsoleStream out = console.newMessageStream()) {
			out.println("Script " + getName());
			// Each non-blank line whose trimmed text does not start with # is run and prints
			// exactly one result line.
			for (String line : DiffDoc.splitLines(text))
				if (!line.isBlank() && !line.trim().startsWith("#")) out.println(run(line));
		} catch (IOException ex) {
			// closing the console stream
		}
	}

	/** Opens the comparison of one line; @return its result line */
	private String run(String line) {
		// Relative paths resolve against the script's folder; an untitled script passes an empty
		// pwd, which leaves them unchanged.
		String pwd = path == null ? "" : new File(path).getAbsoluteFile().getParent();
		String[] titles = new String[Role.count()];
		List<String> paths = new ArrayList<>();
		UriInfo merged = null;
		Matcher m = WORD.matcher(line);
		while (m.find()) {
			// Options are matched case-insensitively on the lowered word, while their values are
			// taken from the original word and so keep their case.
			String word = m.group().replace("\"", ""), lo = word.toLowerCase();
			// Option prefixes are tested in this order, and any other word is a path, so a.txt in
			// a script stored in /s becomes /s/a.txt.
			if (lo.startsWith(Application.ARG_MERGED))
				merged = new UriInfo(FileUtil.resolvePath(Application.getArgValue(word, Application.ARG_MERGED), pwd), FileType.FILE);
			else if (lo.startsWith(Application.ARG_TITLE_0))
				titles[Role.REF.toInt()] = Application.getArgValue(word, Application.ARG_TITLE_0);
			else if (lo.startsWith(Application.ARG_TITLE_1))
				titles[Role.ONE.toInt()] = Application.getArgValue(word, Application.ARG_TITLE_1);
			else if (lo.startsWith(Application.ARG_TITLE_2))
				titles[Role.TWO.toInt()] = Application.getArgValue(word, Application.ARG_TITLE_2);
			else
				paths.add(FileUtil.resolvePath(word, pwd));
		}
		Map<Role, UriInfo> uris = UriInfo.processCmdLineArgs(paths);
		for (UriInfo info : uris.values())
			if (info.hasError()) return line + ": " + info.error;
		if (uris.size() < 2) return line + ": two paths are needed";
		UriInfoUtil.addTitles(uris, titles);
		DiffDoc doc = (DiffDoc)App.instance().viewBoss().createDocView(uris, null, null, false, merged, false, true);
		// File comparisons report their delta and conflict counts straight away; folder
		// comparisons first wait for the job of each view showing this doc.
		if (doc.fileType() == FileType.FILE)
			return doc.getName() + ": " + doc.deltas.size() + " differences, " + doc.conflictCount() + " conflicts";
		for (CompareView view : UIUtil.getCompareViews(UIUtil.getActiveWindow()))
			if (view.getDoc() == doc && view.job() != null) try {
				// On an interrupt, the interrupt flag is set again and the count uses whatever
				// entries exist so far.
				view.job().join();
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		// Every entry that is not SAME counts, including ONLY_ONE and ONLY_TWO; folder runs always
		// report zero conflicts.
		long differing = doc.entries.stream().filter(e -> e.status != DiffDoc.Status.SAME).count();
		return doc.getName() + ": " + differing + " differences, 0 conflicts";
	}
}
