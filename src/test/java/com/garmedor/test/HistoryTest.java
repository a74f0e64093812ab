/*
 * Covers how compared pairs are remembered by name and brought back: after saving state, when the
 * application opens with no paths, from a path ending in a saved name, and from the recent-files
 * menu. It also covers organizing, clearing, exporting and importing that history, and a prompt
 * about unsaved panes. The compare() helper opens a two-file comparison and returns its document,
 * whose name is the key the history is queried by. Dialogs are answered by queuing answer() before
 * the action that opens them.
 */
package com.garmedor.test;

import static com.garmedor.test.TestUtil.*;
import static org.junit.Assert.*;

import com.garmedor.App;
import com.garmedor.DiffDoc;
import com.garmedor.DocBoss;
import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.product.application.internal.Application;
import com.garmedor.sessions.ExportImportAction;
import com.garmedor.ui.UIUtil;
import com.garmedor.ui.actions.IActionAccessor;
import com.garmedor.ui.actions.OrganizeHistoryAction;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener2;
import org.eclipse.jface.action.MenuManager;
import org.junit.After;
import org.junit.Test;

/** History: restore at start, names, recent entries, organize, clear, export, import, unsaved panes. */
public class HistoryTest {
	@After
	public void close() {
		closeAll();
	}

	/**
	 * Both files sit in a fresh temporary folder, so each call yields a new document with its own
	 * name.
	 */
	private static DiffDoc compare() throws Exception {
		File dir = dir();
		open(file(dir, "h1.txt", "1\n").getPath(), file(dir, "h2.txt", "2\n").getPath());
		return editor().getDoc();
	}

	private static Object action(String id) {
		return ui(() -> ((IActionAccessor)UIUtil.actionAdvisor()).getAction(id));
	}

	@Test
	public void savedStateReopensComparisonsByNameAndFromMenu() throws Exception {
		String name = compare().getName();
		// Saving state writes the history file; clearing and re-importing it afterwards makes the
		// later checks depend on what was written to disk.
		exec(() -> App.instance().stateBoss().saveState());
		closeAll();
		DocBoss boss = App.instance().docBoss();
		exec(() -> {
			boss.clear();
			boss.importFrom(DocBoss.historyFile());
		});
		// getResourceArgs drops the -nomru flag and returns the remaining paths; calling it also
		// sets the static noMru, so the following open() with no paths starts without reopening
		// recent comparisons.
		Field noMru = Application.class.getDeclaredField("noMru");
		Method resourceArgs = Application.class.getDeclaredMethod("getResourceArgs", String[].class, boolean.class);
		noMru.setAccessible(true);
		resourceArgs.setAccessible(true);
		try {
			assertEquals(List.of("/x"), resourceArgs.invoke(null, new String[] { "-nomru", "/x" }, false));
			open();
		} finally {
			// Reset in finally so later opens in this test and in other tests reopen recent
			// comparisons again.
			noMru.set(null, false);
		}
		// Every editor opened with noMru set has a null name, so none of them came from the
		// history.
		assertTrue(ui(() -> UIUtil.getCompareEditors(UIUtil.getActiveWindow()).stream().allMatch(e -> e.getDoc().getName() == null)));
		closeAll();
		App.instance().stateBoss().appWindowLayout().hasEmptyCompareEditor = true; // with Pre.V_1993: one empty comparison
		// With reopening at launch turned off by preference, open() gives exactly one unnamed
		// comparison; the preference is restored right away so a failed assertion cannot leave it
		// off.
		PrefUtil.getPrefStore().setValue(PrefKey.C_LAUNCH_MRU.name(), false);
		open();
		PrefUtil.getPrefStore().setToDefault(PrefKey.C_LAUNCH_MRU.name());
		assertTrue(ui(() -> UIUtil.getCompareEditors(UIUtil.getActiveWindow()).stream().allMatch(e -> e.getDoc().getName() == null)));
		assertEquals(1, (int)ui(() -> UIUtil.getCompareEditors(UIUtil.getActiveWindow()).size()));
		// With default settings, opening with no paths reopens the saved comparison under its
		// name.
		open();
		assertTrue(ui(() -> UIUtil.getCompareEditors(UIUtil.getActiveWindow()).stream().anyMatch(e -> name.equals(e.getDoc().getName()))));
		closeAll();
		// The folder does not exist; the path resolves to the history entry because its last
		// segment equals the saved name.
		open("/elsewhere/" + name);
		assertEquals(name, editor().getDoc().getName());
		closeAll();
		// A fresh menu is filled by the compareFiles action's menu listener, and the item whose
		// text equals the name is run.
		MenuManager menu = new MenuManager();
		exec(() -> ((IMenuListener2)action("compareFiles")).menuAboutToShow(menu));
		for (IContributionItem item : menu.getItems())
			if (item instanceof ActionContributionItem && name.equals(((ActionContributionItem)item).getAction().getText()))
				exec(((ActionContributionItem)item).getAction()::run);
		assertEquals(name, editor().getDoc().getName());
	}

	@Test
	public void organizeClearExportImport() throws Exception {
		DiffDoc doc = compare();
		File saved = new File(dir(), "history.xml");
		// Exported first, so the file still holds the comparison after the removal and clear that
		// follow.
		exec(() -> ((ExportImportAction)action("exportHistory")).run(saved));
		exec(() -> {
			OrganizeHistoryAction.HistoryDialog dialog = new OrganizeHistoryAction.HistoryDialog(UIUtil.getActiveWindow());
			dialog.setBlockOnOpen(false);
			dialog.open();
			dialog.list().select(dialog.list().indexOf(doc.getName()));
			// Selects the comparison's name in the dialog's list and presses Remove, which drops
			// it from DocBoss.
			dialog.buttonPressed(OrganizeHistoryAction.REMOVE);
			dialog.close();
		});
		assertNull(App.instance().docBoss().get(doc.getName()));
		// Queues a yes for the confirmation that clearHistory opens; without it the action waits
		// on its dialog.
		answer(true);
		run("clearHistory");
		assertTrue(App.instance().docBoss().docs().isEmpty());
		exec(() -> ((ExportImportAction)action("importHistory")).run(saved));
		assertSame(doc, App.instance().docBoss().get(doc.getName())); // the open comparison, not a second one
		answer(true);
		run("clearHistory");
		closeAll();
		exec(() -> ((ExportImportAction)action("importHistory")).run(saved));
		// Once the comparison is closed and the history cleared, the import recreates it as a
		// document with no open view.
		assertFalse(((DiffDoc)App.instance().docBoss().get(doc.getName())).hasOpenView);
	}

	@Test
	public void cancelAtUnsavedPanesKeepsWindow() throws Exception {
		compare();
		// Inserting text into pane ONE leaves that pane with unsaved changes, which makes
		// saveEditors prompt.
		exec(() -> editor().diffView().viewer(com.garmedor.script.Role.ONE).getDocument().replace(0, 0, "x"));
		// Closing the prompt counts as cancel: saveEditors returns false and the window is not
		// disposed.
		answer(false);
		assertFalse(ui(() -> App.instance().docBoss().saveEditors(UIUtil.getActiveWindow())));
		assertFalse(ui(() -> UIUtil.getActiveWindowShell().isDisposed()));
	}
}
