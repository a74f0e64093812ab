/*
 * Checks the HTML, patch and JSON reports written for the active comparison, the summary dialog,
 * and reopening a JSON report. report() runs a report action into a fresh temporary file and
 * returns its text. dialog() runs an action and collects the label texts of any dialog it opens,
 * closing that dialog from a timer so that modal dialogs do not block the test. Two-way, three-way
 * and folder comparisons are each covered, and a JSON file that is not a report must be refused
 * without opening an editor.
 */
package com.garmedor.test;

import static com.garmedor.test.TestUtil.*;
import static org.junit.Assert.*;

import com.garmedor.DiffDoc;
import com.garmedor.script.Role;
import com.garmedor.ui.CompareView;
import com.garmedor.ui.UIUtil;
import com.garmedor.ui.actions.ActionMaker;
import com.garmedor.ui.actions.IActionAccessor;
import com.garmedor.ui.actions.OpenReportJsonAction;
import com.garmedor.ui.actions.Reports;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Test;

/** Reports (HTML, patch, JSON) of the active comparison, reopening a JSON report, the summary. */
public class ReportsTest {
	@After
	public void close() {
		closeAll();
	}

	private static String report(ActionMaker op) throws Exception {
		File out = new File(dir(), "report");
		exec(() -> Reports.run(op, UIUtil.getActiveWindow(), out));
		return Files.readString(out.toPath());
	}

	/** Runs action and closes the dialog it opens; @return the dialog's texts */
	private static String dialog(Runnable action) {
		// The timer fires inside the modal loop of a dialog opened by the action, gathers every
		// visible dialog's labels and closes it; if no dialog opens, the text stays empty.
		StringBuilder text = new StringBuilder();
		Runnable close = () -> {
			for (Shell s : Display.getDefault().getShells())
				if (s.getData() instanceof Dialog && s.isVisible()) {
					texts(s, text);
					s.close();
				}
		};
		exec(() -> {
			Display.getDefault().timerExec(300, close);
			action.run();
			// Passing -1 cancels the timer once the action has returned, so it cannot fire later
			// against an unrelated dialog.
			Display.getDefault().timerExec(-1, close);
		});
		return text.toString();
	}

	/**
	 * Walks the widget tree depth first and appends each label's text followed by a newline, in
	 * child order.
	 */
	private static void texts(Control c, StringBuilder text) {
		if (c instanceof Label) text.append(((Label)c).getText()).append('\n');
		if (c instanceof Composite) for (Control child : ((Composite)c).getChildren())
			texts(child, text);
	}

	private static String summary() {
		return dialog(() -> ((IActionAccessor)UIUtil.actionAdvisor()).getAction("compareSummary").run());
	}

	private static String openReport(File file) {
		return dialog(() -> ((OpenReportJsonAction)((IActionAccessor)UIUtil.actionAdvisor()).getAction("openReportJson")).run(file));
	}

	@Test
	public void twoWayReportsPatchJsonAndSummary() throws Exception {
		File dir = dir(), a = file(dir, "a.txt", "1\n2\n3\n"), b = file(dir, "b.txt", "1\nX<\n3\n4");
		open(a.getPath(), b.getPath());
		String html = report(ActionMaker.CREATE_REPORT_HTML);
		assertTrue(html, html.contains("<th>ONE</th>") && html.contains(a.getPath() + "</td></tr>")
				&& html.contains("1\n<span class=\"d\">2</span>\n3"));
		assertTrue(html, html.contains("<span class=\"d\">X&lt;</span>\n3\n<span class=\"d\">4</span>"));
		// The missing final newline of b.txt produces the "\ No newline at end of file" marker
		// after the +4 line.
		assertEquals("--- a/a.txt\n+++ b/a.txt\n@@ -1,3 +1,4 @@\n 1\n-2\n+X<\n 3\n+4\n\\ No newline at end of file\n",
				report(ActionMaker.CREATE_REPORT_PATCH));
		assertTrue(summary().contains("Differences: 2\nConflicts: 0"));
		File json = file(dir, "r.json", report(ActionMaker.CREATE_REPORT_JSON));
		closeAll();
		// An empty string means no dialog opened, so the reopened report raised no error; its
		// paths and two deltas must match the original.
		assertEquals("", openReport(json));
		DiffDoc doc = editor().getDoc();
		assertEquals(b.getPath(), doc.uri(Role.TWO).path);
		assertEquals(a.getPath(), doc.uri(Role.ONE).path);
		assertEquals(2, doc.deltas.size());
	}

	@Test
	public void threeWayReportMarksConflicts() throws Exception {
		File dir = dir();
		// The third file r.txt is the common ancestor: both sides change its "b", which gives one
		// conflict (class "c"), and only b.txt adds "d", a plain difference (class "d").
		open(file(dir, "a.txt", "a\nB1\nc\n").getPath(), file(dir, "b.txt", "a\nB2\nc\nd\n").getPath(),
				file(dir, "r.txt", "a\nb\nc\n").getPath());
		String html = report(ActionMaker.CREATE_REPORT_HTML);
		assertTrue(html, html.contains("r.txt</td></tr>") && html.contains("<span class=\"c\">b</span>"));
		assertTrue(html, html.contains("<span class=\"c\">B2</span>\nc\n<span class=\"d\">d</span>"));
		String t = summary();
		assertTrue(t, t.contains("Differences: 2\nConflicts: 1"));
	}

	@Test
	public void folderReportsPatchAndSummary() throws Exception {
		// Folder c starts as a copy of l, so applying the folder patch to c must turn it into r.
		File l = dir(), r = dir(), c = dir();
		for (File d : new File[] { l, r, c })
			file(d, "same.txt", "s\n");
		file(r, "diff.txt", "1\n3\n");
		file(r, "onlyR.txt", "y\n");
		for (File d : new File[] { l, c }) {
			file(d, "diff.txt", "1\n2\n");
			file(d, "onlyL.txt", "x\n");
		}
		open(l.getPath(), r.getPath());
		// The folder comparison runs as a job, so the report waits for it to finish before reading
		// the entries.
		ui(() -> (CompareView)ActionMaker.comparison(UIUtil.getActiveWindow())).job().join();
		String html = report(ActionMaker.CREATE_REPORT_HTML);
		assertTrue(html, html.contains("<td>diff.txt</td><td>DIFFERENT</td>") && html.contains("<td>onlyL.txt</td><td>ONLY_ONE</td>"));
		File p = file(c, "p", report(ActionMaker.CREATE_REPORT_PATCH));
		// Runs the system patch tool with -p1 to strip the a/ and b/ prefixes; exit code 0 means
		// every hunk applied.
		assertEquals(0, new ProcessBuilder("patch", "-s", "-p1", "-d", c.getPath(), "-i", p.getPath()).inheritIO().start().waitFor());
		assertEquals("1\n3\n", Files.readString(new File(c, "diff.txt").toPath()));
		assertEquals("y\n", Files.readString(new File(c, "onlyR.txt").toPath()));
		// The only-left file must be deleted by the patch, as the only-right file was created.
		assertFalse(new File(c, "onlyL.txt").exists());
		String t = summary();
		assertTrue(t, t.contains("Same: 1\nDifferent: 1\nOnly left: 1\nOnly right: 1"));
	}

	@Test
	public void jsonThatIsNoReportIsRefused() throws Exception {
		File json = file(dir(), "x.json", "{\"inputs\": 1}");
		// The editor count is taken before the attempt, so a refused report must leave it
		// unchanged.
		int parts = ui(() -> UIUtil.getCompareEditors(UIUtil.getActiveWindow()).size());
		String t = openReport(json);
		assertTrue(t, t.contains("Not a comparison report"));
		assertEquals(parts, (int)ui(() -> UIUtil.getCompareEditors(UIUtil.getActiveWindow()).size()));
	}
}
