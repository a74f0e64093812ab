/*
 * JUnit tests of start-up against the running application. They cover the menu bar and every
 * action id, printing of uncaught errors, and the launch-argument readers. They also cover a
 * second start through the start script, the -mi separate instance, the socket launch protocol and
 * trial expiry. argumentReaders expects the running instance to have been launched with -pwd=/tmp
 * and -mi, with Left and Base as the titles for ONE and REF. Tests that open editors end with
 * closeAll.
 */
package com.garmedor.product.application.internal;

import static com.garmedor.test.TestUtil.*;
import static org.junit.Assert.*;

import com.garmedor.AddonInfoUtil;
import com.garmedor.DiffDoc;
import com.garmedor.script.Role;
import com.garmedor.ui.CompareEditor;
import com.garmedor.ui.UIUtil;
import com.garmedor.ui.actions.IActionAccessor;
import com.deltopia.io.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.Test;

/** The start: window, actions, launch arguments, hand-over of a second start, trial. */
public class StartTest {
	/**
	 * Space-separated ids, each of which must resolve through the action accessor to an action
	 * with a usable text.
	 */
	private static final String IDS = "compareFiles compareFolders compare cancel swapMenu0 swapMenu1 close closeAll open openRemote "
			+ "save saveAs saveAsRemote saveAll print printPreview pageSetup createReportHtml createReportPatch createReportJson "
			+ "openReportJson organizeHistory clearHistory importHistory exportHistory newScript openScript runScript compareSummary "
			+ "quit undo redo cut copy paste delete selectAll find copyRightMenu0 copyRightMenu1 moveRightMenu0 moveRightMenu1 "
			+ "copyLeftMenu0 copyLeftMenu1 moveLeftMenu0 moveLeftMenu1 mergeNonConflicts openPrefs openDefaultPrefs nextDelta "
			+ "previousDelta nextConflict previousConflict compare2WayVertical compare3WayVertical showConsole onlineHelp purchase "
			+ "installLicense submitFeedback dwOnline deltopiaOnline about swap copyRight copyLeft selectedPrefs switchLayout";

	@Test
	public void windowHasMenusToolBarAndEveryAction() {
		List<String> menus = ui(() -> {
			List<String> list = new ArrayList<>();
			for (MenuItem item : UIUtil.getActiveWindowShell().getMenuBar().getItems())
				list.add(item.getText());
			return list;
		});
		// The top-level menus are compared in order, not as a set.
		assertEquals(Arrays.asList("&File", "&Edit", "&Navigate", "&Window", "&Help"), menus);
		for (String id : IDS.split(" ")) {
			IAction action = ui(() -> ((IActionAccessor)UIUtil.actionAdvisor()).getAction(id));
			assertNotNull(id, action);
			// A text ending in "label" counts as unset.
			assertFalse(id, action.getText() == null || action.getText().endsWith("label"));
		}
		assertNotNull(ui(() -> UIUtil.getSearchField(UIUtil.getActiveWindow())));
		assertTrue(ui(() -> UIUtil.getActiveWindowShell().getText()).endsWith("GarmeDor"));
	}

	/** An error no handler takes is printed as the JVM prints it. */
	@Test
	public void uncaughtErrorIsPrinted() throws Exception {
		java.io.PrintStream err = System.err;
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// Autoflush makes each write reach the buffer at once.
		System.setErr(new java.io.PrintStream(out, true));
		try {
			Thread t = new Thread(() -> { throw new IllegalStateException("lost"); });
			t.start();
			// join waits until the thread has died and the default handler has printed, before
			// System.err is restored.
			t.join();
		} finally {
			// Restored in finally so later tests keep the real error stream even if this one
			// fails.
			System.setErr(err);
		}
		assertTrue(out.toString().contains("IllegalStateException: lost"));
	}

	@Test
	public void argumentReaders() {
		assertEquals("/tmp", Application.getPwdArg());
		// The titles array is indexed by Role.toInt: TWO has none, ONE is "Left" and REF is
		// "Base".
		assertEquals(Arrays.asList(null, "Left", "Base"), Arrays.asList(Application.getTitleArgs()[Role.TWO.toInt()],
				Application.getTitleArgs()[Role.ONE.toInt()], Application.getTitleArgs()[Role.REF.toInt()]));
		assertTrue(Application.getResourceArgs().isEmpty());
		assertTrue(Application.hasArg("-mi"));
		// The quotes around the value are removed.
		assertEquals("My File", Application._getArgValue("-title1=\"My File\"", Application.ARG_TITLE_1));
		// A relative path is resolved against the pwd argument, and an absolute one is left as it
		// is.
		assertEquals("/tmp/a.txt", FileUtil.resolvePath("a.txt", Application.getPwdArg()));
		assertEquals("/abs/a.txt", FileUtil.resolvePath("/abs/a.txt", "/tmp"));
	}

	/** @return the README's start command with args, in a configuration of its own under dir */
	private static ProcessBuilder start(File dir, String... args) {
		File script = new File("garmedor").getAbsoluteFile();
		// Each step moves the candidate to the script name in the next directory up: a missing
		// /x/y/garmedor is followed by /x/garmedor.
		while (!script.exists())
			script = new File(script.getParentFile().getParentFile(), "garmedor");
		List<String> command = new ArrayList<>(Arrays.asList(args));
		command.add(0, script.getPath());
		ProcessBuilder pb = new ProcessBuilder(command).inheritIO();
		// With GARMEDOR_APP removed and GARMEDOR_CONFIG pointing under dir, the started script
		// gets its own configuration.
		pb.environment().remove("GARMEDOR_APP");
		pb.environment().put("GARMEDOR_CONFIG", dir + "/config");
		return pb;
	}

	/** A second start hands its files (relative to -pwd=) and -merged= over and exits 0. */
	@Test
	public void secondStartHandsOver() throws Exception {
		File dir = dir(), a = file(dir, "a.txt", "1\n2\n"), b = file(dir, "b.txt", "1\n3\n"), out = new File(dir, "out.txt");
		// The second start must exit with 0 by itself; the running instance then opens the files.
		assertEquals(0, start(dir, "-pwd=" + dir, "a.txt", "b.txt", "-merged=out.txt").start().waitFor());
		// Waits until the running instance shows a CompareEditor whose ONE is a.txt.
		waitFor(() -> UIUtil.getActiveWindow().getActivePage().getActiveEditor() instanceof CompareEditor
				&& editor().getDoc().uri(Role.ONE).path.equals(a.getPath()));
		DiffDoc doc = editor().getDoc();
		assertEquals(b.getPath(), doc.uri(Role.TWO).path);
		assertEquals(out.getPath(), doc.merged().path);
		closeAll();
	}

	/** With -mi a second start runs an instance of its own, with its own launch listener. */
	@Test
	public void miStartsSeparateInstance() throws Exception {
		// GARMEDOR_DATA points under dir, so the new instance's port file is expected at dir/data
		// under the launch file name.
		File dir = dir(), portFile = new File(dir, "data/" + LaunchConst.APP_FILE_NAME);
		ProcessBuilder pb = start(dir, "-mi");
		pb.environment().put("GARMEDOR_DATA", dir + "/data");
		Process p = pb.start();
		try {
			// Polls at most 300 times, 100 ms apart, which is about 30 seconds.
			for (int i = 0; i < 300 && !portFile.exists(); i++)
				Thread.sleep(100);
			assertTrue(portFile.exists() && p.isAlive());
		} finally {
			// Done in finally so the started process never outlives the test, and waitFor lets it
			// end first.
			p.destroyForcibly().waitFor();
		}
	}

	/** The launch protocol: handshake, then arguments, -wait keeping the connection. */
	@Test
	public void launchProtocol() throws Exception {
		File dir = dir(), a = file(dir, "a.txt", "x\n"), b = file(dir, "b.txt", "y\n");
		// The running instance's listener port, read from its port file.
		int port = Integer.parseInt(Files.readString(LaunchRequestListener.getPortFile().toPath()).trim());
		try (java.net.Socket s = new java.net.Socket("localhost", port)) {
			java.io.PrintWriter w = new java.io.PrintWriter(s.getOutputStream(), true);
			java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream()));
			// The handshake must come before any arguments.
			w.println(LaunchConst.HANDSHAKE_REQUEST);
			assertEquals(LaunchConst.HANDSHAKE_RESPONSE, r.readLine());
			// All arguments go on one line joined by the path separator; ARG_WAIT keeps the
			// connection open after the files are opened.
			w.println(a + LaunchConst.PATH_SEPARATOR + b + LaunchConst.PATH_SEPARATOR + LaunchConst.ARG_WAIT);
			waitFor(() -> UIUtil.getActiveWindow().getActivePage().getActiveEditor() instanceof CompareEditor
					&& editor().getDoc().uri(Role.TWO).path.equals(b.getPath()));
			w.println(LaunchConst.ACTIVATE_APP_ON_FRONT);
			// Closing the output tells the listener no more lines follow; only then is DONE
			// expected.
			s.shutdownOutput();
			assertEquals(LaunchConst.DONE, r.readLine());
		}
		closeAll();
	}

	@Test
	public void expiredTrialIsRefused() throws Exception {
		File trial = AddonInfoUtil.trialFile();
		String kept = Files.readString(trial.toPath());
		try {
			// A trial started 31 days ago (2,678,400,000 ms) has no days left.
			Files.writeString(trial.toPath(), Long.toString(System.currentTimeMillis() - 31L * 24 * 3600 * 1000));
			assertEquals(0, AddonInfoUtil.remainingDays());
			// A start 365 days in the future also gives 0, so a trial file cannot be moved
			// forward.
			Files.writeString(trial.toPath(), Long.toString(System.currentTimeMillis() + 365L * 24 * 3600 * 1000));
			assertEquals(0, AddonInfoUtil.remainingDays());
			// The next dialog's answer is preset to no, so validate returns false.
			answer(false);
			assertFalse(ui(AddonInfoUtil::validate));
		} finally {
			// The original trial file is restored even when an assertion fails, and the final
			// check confirms days remain.
			Files.writeString(trial.toPath(), kept);
		}
		assertTrue(AddonInfoUtil.remainingDays() > 0);
	}
}
