/*
 * JUnit tests that open file comparisons in the running application and drive them through action
 * ids with TestUtil.run, checking deltas, pane texts, selections, dirty state and files on disk.
 * compare writes its texts to a.txt, b.txt and optionally r.txt in a new directory and opens them
 * as ONE, TWO and REF. Each test ends with all editors closed.
 */
package com.garmedor.test;

import static com.garmedor.test.TestUtil.*;
import static org.junit.Assert.*;

import com.garmedor.App;
import com.garmedor.UriInfo;
import com.garmedor.script.Role;
import com.garmedor.ui.CompareEditor;
import com.garmedor.ui.DiffView;
import com.garmedor.ui.UIUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.EnumMap;
import java.util.Map;

import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DND;
import org.junit.After;
import org.junit.Test;

/** File comparisons: differences, conflicts, navigation, copy, merge, swap, save, edit, drop. */
public class FileCompareTest {
	/**
	 * Runs even when a test fails, so the next test's editor() finds its own comparison.
	 */
	@After
	public void close() {
		closeAll();
	}

	private static DiffView compare(String one, String two, String ref) throws Exception {
		File dir = dir();
		if (ref == null)
			open(file(dir, "a.txt", one).getPath(), file(dir, "b.txt", two).getPath());
		else
			open(file(dir, "a.txt", one).getPath(), file(dir, "b.txt", two).getPath(), file(dir, "r.txt", ref).getPath());
		return editor().diffView();
	}

	private static IDocument text(DiffView dv, Role role) {
		return dv.viewer(role).getDocument();
	}

	@Test
	public void twoWayDifferencesAreColoured() throws Exception {
		// "2" against "X" at line index 1 and the extra "4" give two deltas; only the changed line
		// of ONE gets a background.
		DiffView dv = compare("1\n2\n3\n", "1\nX\n3\n4\n", null);
		assertEquals(2, dv.doc().deltas.size());
		assertNotNull(ui(() -> dv.viewer(Role.ONE).getTextWidget().getLineBackground(1)));
		assertNull(ui(() -> dv.viewer(Role.ONE).getTextWidget().getLineBackground(0)));
		assertEquals("Left", dv.doc().uri(Role.ONE).title());
	}

	@Test
	public void threeWayConflictsAndMergeNonConflicts() throws Exception {
		// Against the REF text, ONE and TWO both change b, which is a conflict, and only TWO adds
		// d.
		DiffView dv = compare("a\nB1\nc\n", "a\nB2\nc\nd\n", "a\nb\nc\n");
		assertEquals(1, dv.doc().conflictCount());
		assertEquals("Base", dv.doc().uri(Role.REF).title());
		run("mergeNonConflicts");
		assertEquals("a\nB1\nc\nd\n", text(dv, Role.ONE).get());
		assertEquals(2, dv.doc().deltas.size()); // the conflict, and d now added on both sides
		run("nextConflict");
		assertEquals(0, dv.currentDelta());
		// swapMenu1 is expected to bring the REF text into ONE.
		run("swapMenu1");
		assertEquals("a\nb\nc\n", text(dv, Role.ONE).get());
	}

	@Test
	public void navigateAndCopyCurrentAndAll() throws Exception {
		// Deltas sit at line indices 1 (2 against X) and 3 (4 against Y). Two steps forward and
		// one back return to delta 0, whose ONE selection is "2\n".
		DiffView dv = compare("1\n2\n3\n4\n", "1\nX\n3\nY\n", null);
		run("nextDelta");
		run("nextDelta");
		run("previousDelta");
		assertEquals(0, dv.currentDelta());
		assertEquals("2\n", ui(() -> dv.viewer(Role.ONE).getTextWidget().getSelectionText()));
		assertFalse(ui(() -> UIUtil.actionAdvisor() != null && ((com.garmedor.ui.actions.IActionAccessor)UIUtil.actionAdvisor())
				.getAction("moveRightMenu0").isEnabled()));
		// Copies the current delta from ONE to TWO, so X becomes 2.
		run("copyRight");
		assertEquals("1\n2\n3\nY\n", text(dv, Role.TWO).get());
		run("nextDelta");
		assertEquals("4\n", ui(() -> dv.viewer(Role.ONE).getTextWidget().getSelectionText()));
		// Copies the last delta from TWO to ONE, so 4 becomes Y and no deltas remain.
		run("copyLeftMenu1");
		assertEquals("1\n2\n3\nY\n", text(dv, Role.ONE).get());
		assertTrue(dv.doc().deltas.isEmpty());
	}

	@Test
	public void swapThenRecompareAfterChangeOnDisk() throws Exception {
		DiffView dv = compare("1\n", "2\n", null);
		String b = dv.doc().uri(Role.TWO).path;
		run("nextDelta");
		// After the swap, b.txt is in ONE; changing it on disk and running compare must reload it,
		// leaving both sides equal.
		run("swap");
		run("nextDelta");
		assertEquals(b, dv.doc().uri(Role.ONE).path);
		Files.writeString(new File(b).toPath(), "1\n");
		run("compare");
		assertEquals("1\n", text(dv, Role.ONE).get());
		assertTrue(dv.doc().deltas.isEmpty());
	}

	@Test
	public void saveWritesPanesAndMergedTarget() throws Exception {
		File dir = dir(), out = new File(dir, "out.txt");
		Map<Role, UriInfo> uris = new EnumMap<>(Role.class);
		uris.put(Role.ONE, new UriInfo(file(dir, "a.txt", "1\n").getPath()));
		uris.put(Role.TWO, new UriInfo(file(dir, "b.txt", "2\n").getPath()));
		exec(() -> App.instance().viewBoss().createDocView(uris, null, null, false, new UriInfo(out.getPath()), false, true));
		DiffView dv = editor().diffView();
		exec(() -> text(dv, Role.ONE).replace(0, 0, "0\n"));
		exec(() -> text(dv, Role.TWO).replace(0, 0, "9\n"));
		assertTrue(ui(editor()::isDirty));
		run("save");
		// Saving writes ONE's pane to the merged target and leaves a.txt unchanged, while TWO's
		// pane goes to its own file.
		assertEquals("0\n1\n", Files.readString(out.toPath()));
		assertEquals("1\n", Files.readString(new File(dir, "a.txt").toPath()));
		assertEquals("9\n2\n", Files.readString(new File(dir, "b.txt").toPath()));
		assertFalse(ui(editor()::isDirty));
	}

	@Test
	public void undoAndSearchFieldActOnFocusedPane() throws Exception {
		DiffView dv = compare("abc\nfind me\n", "abc\n", null);
		CompareEditor a = editor();
		// Activating the first editor again checks that undo and search act on its pane and not on
		// the later one.
		compare("1\n", "2\n", null); // the later comparison's editor shares the action bars
		exec(() -> a.getSite().getPage().activate(a));
		exec(() -> text(dv, Role.ONE).replace(0, 3, "xyz"));
		run("undo");
		assertEquals("abc\nfind me\n", text(dv, Role.ONE).get());
		exec(() -> UIUtil.getSearchField(UIUtil.getActiveWindow()).setText("me"));
		assertTrue(ui(() -> dv.controller().findNext()));
		// "me" starts at offset 9: "abc\n" takes 4 characters and "find " takes 5.
		assertEquals(9, (int)ui(() -> dv.viewer(Role.ONE).getSelectedRange().x));
	}

	@Test
	public void cancelledWindowCloseKeepsFollowingParts() throws Exception {
		DiffView dv = compare("1\n", "2\n", null);
		exec(() -> text(dv, Role.ONE).replace(0, 0, "0\n"));
		// Declining the close prompt keeps the window open; closing the editor without saving must
		// still mark the doc as having no open view.
		answer(false);
		exec(() -> UIUtil.getActiveWindowShell().close());
		exec(() -> editor().getSite().getPage().closeEditor(editor(), false));
		assertFalse(dv.doc().hasOpenView);
	}

	@Test
	public void copyOfRemovedLastLinesKeepsFinalNewline() throws Exception {
		// Copying the removal of the last lines back to ONE must leave "p\n" with its newline.
		DiffView dv = compare("p\nq\nr\n", "p\n", null);
		run("nextDelta");
		run("copyLeft");
		assertEquals("p\n", text(dv, Role.ONE).get());
	}

	@Test
	public void oneInputLeavesRightPaneEmpty() throws Exception {
		open(file(dir(), "a.txt", "1\n").getPath());
		assertEquals("", text(editor().diffView(), Role.TWO).get());
	}

	@Test
	public void missingFileGivesComparisonWithError() throws Exception {
		File dir = dir();
		open(file(dir, "a.txt", "1\n").getPath(), new File(dir, "none.txt").getPath());
		DiffView dv = editor().diffView();
		assertTrue(dv.doc().uri(Role.TWO).hasError());
		// A missing input is opened with an error on its UriInfo and an empty pane rather than
		// failing.
		assertEquals("", text(dv, Role.TWO).get());
	}

	@Test
	public void emptyThreeWayComparisonOpensAndSwitchesLayout() throws Exception {
		// An empty three-way comparison has a REF viewer and no name until a file is opened into
		// ONE.
		run("compare3WayVertical");
		DiffView dv = editor().diffView();
		assertNotNull(dv.viewer(Role.REF));
		assertNull(dv.doc().getName());
		File f = file(dir(), "x.txt", "x\n");
		exec(() -> dv.open(f.getPath()));
		assertEquals("x\n", text(dv, Role.ONE).get());
		run("switchLayout");
		assertTrue(ui(dv::isVertical));
	}

	@Test
	public void droppedFilesOpenAsComparison() throws Exception {
		File dir = dir(), a = file(dir, "a.txt", "1\n"), b = file(dir, "b.txt", "2\n");
		// DNDEvent is not public, so it is built reflectively to construct a DropTargetEvent. The
		// first drop listener of the shell's drop target is then called directly with the two
		// paths.
		ui(() -> {
			DropTarget target = (DropTarget)UIUtil.getActiveWindowShell().getData(DND.DROP_TARGET_KEY);
			Class<?> type = Class.forName("org.eclipse.swt.dnd.DNDEvent");
			java.lang.reflect.Constructor<?> c = type.getDeclaredConstructor();
			c.setAccessible(true);
			Object e = c.newInstance();
			type.getField("widget").set(e, target);
			java.lang.reflect.Constructor<DropTargetEvent> d = DropTargetEvent.class.getDeclaredConstructor(type);
			d.setAccessible(true);
			DropTargetEvent event = d.newInstance(e);
			event.data = new String[] { a.getPath(), b.getPath() };
			target.getDropListeners()[0].drop(event);
			return null;
		});
		assertEquals(b.getPath(), editor().getDoc().uri(Role.TWO).path);
		assertTrue(ui(() -> UIUtil.getActiveWindow().getActivePage().getActiveEditor() instanceof CompareEditor));
	}
}
