/*
 * Writes a report of the active comparison to a file picked in a save dialog, as HTML, a unified
 * patch or JSON, or shows a summary in a message box. The DiffDoc comes from the window's active
 * comparison through ActionMaker and ViewBoss. The HTML and file-patch reports use the texts
 * currently in the DiffView panes, while folder patches read each differing file from disk.
 * Patches come from RangeDifferencer results over line-ended strings, grouped into hunks with
 * three lines of context.
 */
package com.garmedor.ui.actions;

import com.garmedor.DiffDoc;
import com.garmedor.DiffDoc.Delta;
import com.garmedor.DiffDoc.Entry;
import com.garmedor.DiffDoc.Lines;
import com.garmedor.DiffDoc.Status;
import com.garmedor.UriInfo;
import com.garmedor.ViewBoss;
import com.garmedor.script.Role;
import com.garmedor.ui.DiffView;
import com.deltopia.StringUtil;
import com.deltopia.io.FileType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.compare.rangedifferencer.RangeDifference;
import org.eclipse.compare.rangedifferencer.RangeDifferencer;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

import com.google.gson.GsonBuilder;

/** The reports (HTML, unified diff, JSON) and the summary of the active comparison. */
public final class Reports {
	/**
	 * This order fixes the order of the input rows in the HTML and JSON reports and of the text
	 * sections in HTML.
	 */
	private static final Role[] ROLES = { Role.ONE, Role.TWO, Role.REF };

	/** Asks for the report's file, or shows the summary. */
	static void run(ActionMaker op, IWorkbenchWindow window) throws IOException {
		// The summary needs no file and ends the call here.
		if (op == ActionMaker.COMPARE_SUMMARY) {
			DiffDoc doc = doc(window);
			MessageDialog.openInformation(window.getShell(), "Compare Summary", doc.getName() + "\n\n" + summary(doc));
			return;
		}
		FileDialog dialog = new FileDialog(window.getShell(), SWT.SAVE);
		// The first filter matches the chosen report type, and "*" still allows any name.
		dialog.setFilterExtensions(new String[] { op == ActionMaker.CREATE_REPORT_HTML ? "*.html"
				: op == ActionMaker.CREATE_REPORT_JSON ? "*.json" : "*.patch", "*" });
		// The user is asked before an existing file is replaced.
		dialog.setOverwrite(true);
		String path = dialog.open();
		// A null path means the dialog was cancelled, so nothing is written.
		if (path != null) run(op, window, new File(path));
	}

	/** Writes the report op (HTML, JSON or patch) of the window's active comparison to file. */
	public static void run(ActionMaker op, IWorkbenchWindow window, File file) throws IOException {
		DiffDoc doc = doc(window);
		DiffView dv = ActionMaker.diffView(window);
		Map<Role, String> texts = new EnumMap<>(Role.class);
		// Only roles whose viewer exists get an entry; with no active DiffView, texts stays empty
		// and HTML gets no text sections.
		if (dv != null) for (Role role : ROLES)
			if (dv.viewer(role) != null) texts.put(role, dv.viewer(role).getDocument().get());
		// The whole report is built in memory, then replaces the file's content in one write.
		Files.writeString(file.toPath(), op == ActionMaker.CREATE_REPORT_HTML ? html(doc, texts)
				: op == ActionMaker.CREATE_REPORT_JSON ? json(doc) : patch(doc, texts));
	}

	private static DiffDoc doc(IWorkbenchWindow window) throws IOException {
		IWorkbenchPart part = ActionMaker.comparison(window);
		// Reported as an IOException so callers handle it on the same path as write errors.
		if (part == null) throw new IOException("No comparison is active.");
		return ViewBoss.docOf(part);
	}

	private static String summary(DiffDoc doc) {
		// File comparisons count deltas and conflicts; other types count the entries of each
		// Status.
		if (doc.fileType() == FileType.FILE) return "Differences: " + doc.deltas.size() + "\nConflicts: " + doc.conflictCount();
		int[] n = new int[Status.values().length];
		doc.entries.forEach(e -> n[e.status.ordinal()]++);
		// The four labels are bound to ordinals 0 to 3, so they depend on the declaration order of
		// Status.
		return "Same: " + n[0] + "\nDifferent: " + n[1] + "\nOnly left: " + n[2] + "\nOnly right: " + n[3];
	}

	private static String esc(String s) {
		// "&" is replaced first so the entities added by the later replacements are not escaped
		// again: "a<b&c" becomes "a&lt;b&amp;c".
		return StringUtil.makeSafe(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String html(DiffDoc doc, Map<Role, String> texts) {
		// Class d styles differing lines or entries, and class c styles conflicting lines.
		StringBuilder h = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
				.append(esc(doc.getName())).append("</title><style>.d{background:#dce8ff}.c{background:#ffd7d7}</style></head><body>\n<h1>")
				.append(esc(doc.getName())).append("</h1>\n<table>\n");
		for (Role role : ROLES)
			if (doc.uri(role) != null) h.append("<tr><th>").append(role).append("</th><td>").append(esc(doc.uri(role).title()))
					.append("</td><td>").append(esc(doc.uri(role).path)).append("</td></tr>\n");
		if (doc.merged() != null) h.append("<tr><th>MERGED</th><td></td><td>").append(esc(doc.merged().path)).append("</td></tr>\n");
		h.append("</table>\n");
		// Folders get one row per entry, with a slash after folder names and class d on every
		// entry that is not SAME.
		if (doc.fileType() == FileType.FOLDER) {
			h.append("<table>\n");
			for (Entry e : doc.entries)
				h.append(e.status == Status.SAME ? "<tr>" : "<tr class=\"d\">").append("<td>").append(esc(e.path + (e.folder ? "/" : "")))
						.append("</td><td>").append(e.status).append("</td></tr>\n");
			h.append("</table>\n");
		} else for (Role role : ROLES) {
			if (!texts.containsKey(role)) continue;
			String[] lines = DiffDoc.splitLines(texts.get(role)), marks = new String[lines.length];
			// Marks lines start through start+count-1 of each delta in this role: start 2 with
			// count 3 marks 2, 3 and 4. The bound keeps a delta past the text's end inside the
			// array, and a later delta overwrites an earlier mark.
			for (Delta d : doc.deltas)
				for (int i = d.start(role); i < d.start(role) + d.count(role) && i < lines.length; i++)
					marks[i] = d.isConflict() ? "c" : "d";
			h.append("<h2>").append(esc(doc.uri(role).title())).append("</h2>\n<pre>\n");
			for (int i = 0; i < lines.length; i++)
				h.append(marks[i] == null ? esc(lines[i]) : "<span class=\"" + marks[i] + "\">" + esc(lines[i]) + "</span>").append('\n');
			h.append("</pre>\n");
		}
		return h.append("</body></html>\n").toString();
	}

	private static String json(DiffDoc doc) {
		// Linked maps keep the keys in the order they are put, so the output is ordered name,
		// inputs, merged, then entries or differences.
		Map<String, Object> report = new LinkedHashMap<>(), inputs = new LinkedHashMap<>();
		report.put("name", doc.getName());
		for (Role role : ROLES)
			if (doc.uri(role) != null) inputs.put(role.name(), Map.of("path", doc.uri(role).path, "title", doc.uri(role).title()));
		report.put("inputs", inputs);
		if (doc.merged() != null) report.put("merged", doc.merged().path);
		List<Map<String, Object>> deltas = new ArrayList<>();
		for (Delta d : doc.deltas) {
			// Map.of is immutable, so it is copied into a mutable map before the per-role [start,
			// count] pairs are added.
			Map<String, Object> m = new LinkedHashMap<>(Map.of("conflict", d.isConflict()));
			for (Role role : doc.uris().keySet())
				m.put(role.name(), List.of(d.start(role), d.count(role)));
			deltas.add(m);
		}
		if (doc.fileType() == FileType.FOLDER)
			report.put("entries", doc.entries);
		else
			report.put("differences", deltas);
		// Gson serialises the nested maps and lists and the folder entries as pretty-printed JSON.
		return new GsonBuilder().setPrettyPrinting().create().toJson(report);
	}

	/** @return the unified diff ONE -> TWO under the name of ONE; for folders of every differing text file */
	private static String patch(DiffDoc doc, Map<Role, String> texts) throws IOException {
		StringBuilder out = new StringBuilder();
		// The name of ONE's file serves for both the a/ and b/ headers of a file patch.
		String name = new File(doc.uri(Role.ONE).path).getName();
		if (doc.fileType() == FileType.FILE)
			diff(out, "a/" + name, "b/" + name, texts.get(Role.ONE), texts.get(Role.TWO));
		else for (Entry e : doc.entries) {
			// Folders and unchanged entries give no hunks.
			if (e.folder || e.status == Status.SAME) continue;
			// A side where the file is absent reads as empty and is named /dev/null, so the whole
			// file shows as added or removed.
			String a = e.status == Status.ONLY_TWO ? "" : DiffDoc.read(new UriInfo(e.file(doc.uri(Role.ONE)).getPath(), FileType.FILE));
			String b = e.status == Status.ONLY_ONE ? "" : DiffDoc.read(new UriInfo(e.file(doc.uri(Role.TWO)).getPath(), FileType.FILE));
			// A NUL character in either text counts as binary, and that entry is left out.
			if (a.indexOf(0) < 0 && b.indexOf(0) < 0) diff(out, e.status == Status.ONLY_TWO ? "/dev/null" : "a/" + e.path,
					e.status == Status.ONLY_ONE ? "/dev/null" : "b/" + e.path, a, b);
		}
		return out.toString();
	}

	/** @return the lines of a text, each with its line end */
	private static String[] endedLines(String text) {
		// The lookbehind splits after each newline and keeps it: "a\nb" gives "a\n" and "b". An
		// empty text gives no lines rather than one empty line.
		return text.isEmpty() ? new String[0] : text.split("(?<=\n)");
	}

	/** Appends the hunks (3 lines of context) that turn text a into b. */
	private static void diff(StringBuilder out, String from, String to, String a, String b) {
		Lines x = new Lines(endedLines(a)), y = new Lines(endedLines(b));
		RangeDifference[] d = RangeDifferencer.findDifferences(x, y);
		// Headers are written only when there is a difference, so equal texts add nothing.
		if (d.length > 0) out.append("--- ").append(from).append("\n+++ ").append(to).append('\n');
		for (int i = 0, j; i < d.length; i = j + 1) {
			// Extends the hunk while the next difference starts at most 6 lines after the last one
			// ends, where the two 3-line contexts would meet: an end at 10 and a start at 16 share
			// one hunk.
			for (j = i; j + 1 < d.length && d[j + 1].leftStart() - d[j].leftEnd() <= 6; j++);
			// Context is clipped at the start and end of the left text.
			int as = Math.max(0, d[i].leftStart() - 3), ae = Math.min(x.lines.length, d[j].leftEnd() + 3);
			// Right bounds carry the same context as the left: leftStart 5, rightStart 7 and as 2
			// give bs 4.
			int bs = d[i].rightStart() - d[i].leftStart() + as, be = d[j].rightEnd() + ae - d[j].leftEnd();
			out.append("@@ -").append(range(as, ae - as)).append(" +").append(range(bs, be - bs)).append(" @@\n");
			// p walks the left lines: the context up to each difference, then its removed lines,
			// then the added right lines.
			int p = as;
			for (int k = i; k <= j; k++) {
				while (p < d[k].leftStart())
					line(out, ' ', x.lines[p++]);
				for (; p < d[k].leftEnd(); p++)
					line(out, '-', x.lines[p]);
				for (int q = d[k].rightStart(); q < d[k].rightEnd(); q++)
					line(out, '+', y.lines[q]);
			}
			// Trailing context after the hunk's last difference.
			while (p < ae)
				line(out, ' ', x.lines[p++]);
		}
	}

	private static String range(int start, int length) {
		// Unified ranges are 1-based, but an empty range names the line before it: (4, 2) gives
		// "5,2" and (0, 0) gives "0,0".
		return (length == 0 ? start : start + 1) + "," + length;
	}

	private static void line(StringBuilder out, char mark, String line) {
		out.append(mark).append(line);
		// Only a last line can lack its newline; it gets one plus the standard marker line.
		if (!line.endsWith("\n")) out.append("\n\\ No newline at end of file\n");
	}

	/**
	 * Only static members, so there are no instances.
	 */
	private Reports() {
	}
}
