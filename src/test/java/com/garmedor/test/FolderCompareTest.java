/*
 * Exercises the folder comparison view from start to finish. The compare() helper builds two
 * temporary folders and opens them as the command line would: one file is identical, one differs,
 * one sits only in a subfolder of the first and one exists only in the second. It then waits for
 * the view's background job and its four table rows. Tests drive the view through the window's
 * registered actions on the UI thread, and join the view's job after each change before reading
 * the document's entries.
 */
package com.garmedor.test;

import static com.garmedor.test.TestUtil.*;
import static org.junit.Assert.*;

import com.garmedor.DiffDoc;
import com.garmedor.DiffDoc.Entry;
import com.garmedor.ui.CompareView;
import com.garmedor.ui.UIUtil;

import java.io.File;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.jobs.Job;
import org.junit.After;
import org.junit.Test;

/** Folder comparisons: entries, navigation, copy, move, cancel, a missing folder. */
public class FolderCompareTest {
	/**
	 * Set by compare() or by a test itself, so assertions can check files on disk after copy and
	 * move actions.
	 */
	private File one, two;

	@After
	public void close() {
		closeAll();
	}

	private CompareView compare() throws Exception {
		one = dir();
		two = dir();
		file(one, "same.txt", "s");
		file(two, "same.txt", "s");
		file(one, "diff.txt", "1");
		file(two, "diff.txt", "2");
		file(one, "sub/left.txt", "l");
		file(two, "right.txt", "r");
		open(one.getPath(), two.getPath());
		CompareView view = ui(() -> UIUtil.getCompareViews(UIUtil.getActiveWindow()).get(0));
		// Joining the job alone does not show that the table was refreshed, so the row count is
		// polled too; waitFor gives up silently after about ten seconds.
		view.job().join();
		// Four rows: diff.txt, right.txt, same.txt, and "sub", which holds left.txt and is listed
		// as a single entry.
		waitFor(() -> view.viewer().getTable().getItemCount() == 4);
		return view;
	}

	private static String statuses(DiffDoc doc) {
		return doc.entries.stream().map(e -> e.path + ":" + e.status).collect(Collectors.joining(" "));
	}

	@Test
	public void entriesHaveTheirStatus() throws Exception {
		CompareView view = compare();
		// Entries come out sorted by path, and the subfolder appears as "sub" with status ONLY_ONE
		// rather than as its file.
		assertEquals("diff.txt:DIFFERENT right.txt:ONLY_TWO same.txt:SAME sub:ONLY_ONE", statuses(view.getDoc()));
		run("nextDelta");
		// The first nextDelta selects diff.txt (row 0) and the second selects right.txt (row 1).
		run("nextDelta");
		assertEquals("right.txt", ui(() -> ((Entry)view.viewer().getStructuredSelection().getFirstElement()).path));
		// The third step skips same.txt at row 2 because it has no difference, and lands on sub at
		// row 3.
		run("nextDelta");
		assertEquals(3, (int)ui(() -> view.viewer().getTable().getSelectionIndex()));
	}

	@Test
	public void copyAndMoveSelectedAndAll() throws Exception {
		CompareView view = compare();
		// Selects diff.txt, the first entry, so the copy acts on that one entry only.
		exec(() -> view.viewer().setSelection(new org.eclipse.jface.viewers.StructuredSelection(view.getDoc().entries.get(0))));
		run("copyRightMenu0");
		view.job().join();
		assertTrue(statuses(view.getDoc()).startsWith("diff.txt:SAME"));
		// After the copy, right.txt is moved from the second folder to the first, which the file
		// checks below confirm.
		run("moveLeftMenu1");
		view.job().join();
		assertFalse(new File(two, "right.txt").exists());
		assertTrue(new File(one, "right.txt").exists());
		// This copy brings sub/left.txt into the second folder, after which every entry reports
		// SAME.
		run("copyRightMenu1");
		view.job().join();
		assertEquals("l", java.nio.file.Files.readString(new File(two, "sub/left.txt").toPath()));
		assertTrue(view.getDoc().entries.stream().allMatch(e -> e.status == DiffDoc.Status.SAME));
	}

	@Test
	public void cancelStopsTheComparison() throws Exception {
		one = dir();
		two = dir();
		// Three thousand files keep the comparison busy long enough that the cancel lands while
		// its job is still running.
		for (int i = 0; i < 3000; i++)
			file(one, "f" + i, "x");
		file(two, "f0", "x");
		// Opening and cancelling inside one UI call leaves the job no chance to finish before the
		// cancel runs.
		CompareView view = ui(() -> {
			open(one.getPath(), two.getPath());
			run("cancel");
			return UIUtil.getCompareViews(UIUtil.getActiveWindow()).get(0);
		});
		view.job().join();
		assertEquals(Job.NONE, view.job().getState());
		// Fewer than 3000 entries shows the job stopped early rather than completing.
		assertTrue(view.getDoc().entries.size() < 3000);
	}

	@Test
	public void closeAllClosesEditorsAndViews() throws Exception {
		compare();
		// Adds a file comparison in an editor next to the folder view, so closeAll has both kinds
		// to close.
		open(file(one, "e.txt", "1").getPath(), file(two, "e.txt", "2").getPath());
		run("closeAll");
		assertTrue(ui(() -> UIUtil.getCompareViews(UIUtil.getActiveWindow()).isEmpty()
				&& UIUtil.getCompareEditors(UIUtil.getActiveWindow()).isEmpty()));
	}

	@Test
	public void missingFolderShowsError() throws Exception {
		// This folder is never created at first, so the view opens with a Not found description
		// naming its path.
		File none = new File(dir(), "none");
		open(dir().getPath(), none.getPath());
		CompareView view = ui(() -> UIUtil.getCompareViews(UIUtil.getActiveWindow()).get(0));
		assertTrue(ui(view::getContentDescription).contains(none.getPath()));
		// Once the folder exists, rerunning the comparison replaces the error description.
		none.mkdir();
		run("compare");
		assertFalse(ui(view::getContentDescription).startsWith("Not found"));
	}
}
