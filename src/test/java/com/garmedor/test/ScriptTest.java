/*
 * Runs comparison scripts from the script editor and checks the result lines written to the
 * console, including the error line for a missing file. It also checks a script given at start,
 * the console view, and creating or opening a script.
 */
package com.garmedor.test;

import static com.garmedor.test.TestUtil.*;
import static org.junit.Assert.*;

import com.garmedor.App;
import com.garmedor.ScriptDoc;
import com.garmedor.ui.ScriptEditor;
import com.garmedor.ui.UIUtil;

import java.io.File;

import org.junit.After;
import org.junit.Test;

/** Scripts: run from the editor and at start, errors, new and open, the console. */
public class ScriptTest {
	@After
	public void close() {
		closeAll();
	}

	private static String console() {
		return ui(() -> ScriptDoc.console().getDocument().get());
	}

	@Test
	public void runScriptOpensEachLineAndWritesResults() throws Exception {
		File dir = dir();
		file(dir, "s1.txt", "1\n2\n");
		file(dir, "s2.txt", "1\n3\n4\n");
		// Paths resolve against the script's folder. The comment and blank lines produce no
		// comparison, and the missing none.txt only writes an error, so two editors remain open.
		File script = file(dir, "run.gds", "# two comparisons\ns1.txt s2.txt -title1=X\n\nnone.txt s2.txt\ns2.txt s1.txt\n");
		exec(() -> App.instance().scriptBoss().openScript(script.getPath(), true));
		assertTrue(ui(() -> UIUtil.getActivePart(UIUtil.getActiveWindow()) instanceof ScriptEditor));
		run("runScript");
		// The result line of the last script line appears last, so waiting for it means the
		// earlier lines have been written too.
		waitFor(() -> console().contains("s2.txt-s1.txt:"));
		assertTrue(console().contains("s1.txt-s2.txt: 1 differences, 0 conflicts"));
		assertTrue(console().contains("none.txt s2.txt: Not found: " + new File(dir, "none.txt")));
		assertEquals(2, (int)ui(() -> UIUtil.getCompareEditors(UIUtil.getActiveWindow()).size()));
	}

	@Test
	public void scriptGivenAtStartRan() {
		// Relies on the launch having been given start.gds, which compares MANIFEST.MF with
		// plugin.xml.
		assertTrue(console().contains("Script start.gds"));
		assertTrue(console().contains("MANIFEST.MF-plugin.xml: "));
		run("showConsole");
		assertNotNull(ui(() -> UIUtil.getActiveWindow().getActivePage().findView("org.eclipse.ui.console.ConsoleView")));
	}

	@Test
	public void newAndOpenScript() throws Exception {
		run("newScript");
		assertTrue(ui(() -> ((ScriptEditor)UIUtil.getActivePart(UIUtil.getActiveWindow())).isUntitled()));
		File script = file(dir(), "open.gds", "a b\n");
		exec(() -> App.instance().scriptBoss().openScript(script.getPath(), true));
		assertEquals("a b\n", ui(() -> ((ScriptEditor)UIUtil.getActivePart(UIUtil.getActiveWindow())).viewer().getDocument().get()));
	}
}
