/*
 * Tests preferences, Help menu actions and the update check against a local server that the class
 * starts once before all its tests. The server's port comes from the first line it prints, and its
 * data folder is shared with the tests. Before each test every preference value is saved and the
 * URL preferences are pointed at that server. Afterwards the saved values are written back and the
 * comparisons are closed, so tests do not affect one another.
 */
package com.garmedor.test;

import static com.garmedor.PrefKey.*;
import static com.garmedor.test.TestUtil.*;
import static org.junit.Assert.*;

import com.garmedor.AddonInfoUtil;
import com.garmedor.DiffDoc;
import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.product.application.internal.ApplicationMessages;
import com.garmedor.ui.UIUtil;
import com.garmedor.ui.actions.AboutAction;
import com.garmedor.ui.actions.IActionAccessor;
import com.garmedor.ui.actions.InstallLicenseAction;
import com.garmedor.ui.actions.SubmitFeedbackAction;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.EnumMap;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Preferences, the Help menu and the update check against the stand-in server of stubs/. */
public class SettingsTest {
	private static Process server;
	private static File data;
	private static String url;
	private final IPreferenceStore store = PrefUtil.getPrefStore();
	private final Map<PrefKey, String> saved = new EnumMap<>(PrefKey.class);

	@BeforeClass
	public static void start() throws Exception {
		data = dir();
		// Port 0 lets the server choose a free port and print it; the script path is relative to
		// the working directory, and stderr is discarded.
		server = new ProcessBuilder("python3", "../../stubs/server.py", "0", "--data", data.getPath(), "--version-file", data + "/version")
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		url = "http://localhost:" + new BufferedReader(new InputStreamReader(server.getInputStream())).readLine() + "/";
	}

	@AfterClass
	public static void stop() {
		server.destroy();
	}

	@Before
	public void setUp() {
		// Every key is captured as a string so tearDown can write it back whatever its type.
		for (PrefKey key : PrefKey.values())
			saved.put(key, store.getString(key.name()));
		// Points the license preference at the server even though licenceRefused shows the action
		// reads the default value instead.
		store.setValue(URL_LICENSE.name(), url + "feedback");
		store.setValue(URL_FEEDBACK.name(), url + "feedback");
		store.setValue(URL_UPDATE.name(), url + "version");
	}

	@After
	public void tearDown() {
		saved.forEach((key, value) -> store.setValue(key.name(), value));
		closeAll();
	}

	@SuppressWarnings("unchecked")
	private static <T> T action(String id) {
		return ui(() -> (T)((IActionAccessor)UIUtil.actionAdvisor()).getAction(id));
	}

	@Test
	public void defaultsAfterConfirm() {
		store.setValue(C_CHECK_FOR_UPDATES.name(), false);
		// Declining the confirmation must leave the changed value alone; accepting resets every
		// key to its default and leaves nothing unsaved.
		answer(false);
		run("openDefaultPrefs");
		assertFalse(store.getBoolean(C_CHECK_FOR_UPDATES.name()));
		answer(true);
		run("openDefaultPrefs");
		for (PrefKey key : PrefKey.values())
			assertTrue(key.name(), store.isDefault(key.name()));
		assertFalse(((org.eclipse.jface.preference.IPersistentPreferenceStore)store).needsSaving());
	}

	@Test
	public void toggleForActiveOnly() throws Exception {
		File dir = dir();
		store.setValue(C_IGNORE_WHITE_SPACE.name(), true);
		// "x y" and "x  y" differ only in white space, so with it ignored the comparison has no
		// delta.
		open(file(dir, "a", "x y\nz\n").getPath(), file(dir, "b", "x  y\nz\n").getPath());
		DiffDoc doc = editor().diffView().doc();
		assertEquals(0, doc.deltas.size());
		// Changing the global preference recomputes the open comparison at once: one delta after
		// the change, none after it is reverted.
		exec(() -> store.setValue(C_IGNORE_WHITE_SPACE.name(), false));
		assertEquals(1, doc.deltas.size());
		exec(() -> store.setValue(C_IGNORE_WHITE_SPACE.name(), true));
		// The first selectedPrefs run leaves the comparison at one delta while the global value
		// stays true; the second run brings it back to none.
		run("selectedPrefs");
		assertEquals(1, doc.deltas.size());
		assertTrue(store.getBoolean(C_IGNORE_WHITE_SPACE.name()));
		run("selectedPrefs");
		assertEquals(0, doc.deltas.size());
	}

	/** Open Remote and Save As Remote of a file comparison's pane (after their URL dialog). */
	@Test
	public void openAndSaveAsRemote() throws Exception {
		Files.writeString(new File(data, "r.txt").toPath(), "remote\n");
		run("compare2WayVertical");
		com.garmedor.ui.DiffView dv = editor().diffView();
		exec(() -> dv.open(url + "files/r.txt"));
		assertEquals("remote\n", dv.viewer(com.garmedor.script.Role.ONE).getDocument().get());
		exec(() -> dv.saveAs(url + "files/s.txt"));
		assertEquals("remote\n", Files.readString(new File(data, "s.txt").toPath()));
	}

	/** The licence address is its default (the tests point it at the stand-in), never the preference. */
	@Test
	public void licenceRefused() throws Exception {
		// The license address comes from the enum's defaultValue, so the test replaces it by
		// reflection and restores it in finally.
		java.lang.reflect.Field address = PrefKey.class.getField("defaultValue");
		address.setAccessible(true);
		String kept = URL_LICENSE.defaultValue;
		InstallLicenseAction install = action("installLicense");
		try {
			address.set(URL_LICENSE, url + "license");
			String answer = install.install("K-1", "a@b.c");
			assertTrue(answer, answer.contains("not valid"));
			// The feedback path answers with nothing, which install reports as refused.
			address.set(URL_LICENSE, url + "feedback"); // an empty answer
			assertTrue(install.install("K-1", "a@b.c").contains("refused"));
		} finally {
			address.set(URL_LICENSE, kept);
		}
		assertTrue(AddonInfoUtil.remainingDays() >= 0);
	}

	@Test
	public void feedbackReceived() throws Exception {
		SubmitFeedbackAction feedback = action("submitFeedback");
		// send returns null on success; the server appends the message to feedback.txt, while an
		// unknown path yields a non-null error.
		assertNull(feedback.send("a@b.c", "Fine"));
		assertTrue(Files.readString(new File(data, "feedback.txt").toPath()).contains("From: a@b.c\nFine"));
		store.setValue(URL_FEEDBACK.name(), url + "nothing");
		assertNotNull(feedback.send("a@b.c", "Lost"));
	}

	private String checkUpdates(String served) throws Exception {
		// The server answers the version URL with this file's content; the status line's last
		// CLabel holds the result text.
		Files.writeString(new File(data, "version").toPath(), served);
		return ui(() -> {
			WorkbenchWindow w = (WorkbenchWindow)UIUtil.getActiveWindow();
			w.getService(IHandlerService.class).executeCommand("com.garmedor.ui.updates", null);
			String text = null;
			for (Control c : ((Composite)w.getStatusLineManager().getControl()).getChildren())
				if (c instanceof CLabel) text = ((CLabel)c).getText();
			return text;
		});
	}

	@Test
	public void updateCheckInStatusLine() throws Exception {
		assertEquals("GarmeDor 1.0.1 is available; this is 1.0.0.", checkUpdates("1.0.1\n"));
		assertEquals("GarmeDor 1.0.0 is up to date.", checkUpdates("1.0.0"));
	}

	@Test
	public void aboutTextCopied() {
		// Queued before run("about") so it executes inside the dialog's modal loop; copy() then
		// retries every 100 ms, up to 50 times, until a visible child shell appears.
		Display.getDefault().asyncExec(() -> copy(50));
		run("about");
		String text = this.<AboutAction>action("about").aboutText();
		assertTrue(text, text.startsWith("GarmeDor 1.0.0, TRIAL edition\nTrial: " + AddonInfoUtil.remainingDays() + " days left"));
		assertEquals(text, ui(() -> new Clipboard(Display.getDefault()).getContents(TextTransfer.getInstance())));
	}

	private static void copy(int tries) {
		for (Shell s : Display.getDefault().getShells())
			if (s.getParent() != null && s.isVisible()) {
				find(s, ApplicationMessages.AboutAction_copyToClipboard).notifyListeners(SWT.Selection, null);
				return;
			}
		if (tries > 0) Display.getDefault().timerExec(100, () -> copy(tries - 1));
	}

	/**
	 * Depth-first search through nested composites; returns the first button whose text matches,
	 * or null if there is none.
	 */
	private static Button find(Composite parent, String text) {
		for (Control c : parent.getChildren()) {
			Button b = c instanceof Composite ? find((Composite)c, text) : c instanceof Button && text.equals(((Button)c).getText()) ? (Button)c : null;
			if (b != null) return b;
		}
		return null;
	}
}
