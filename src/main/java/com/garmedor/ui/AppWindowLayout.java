/*
 * A plain holder that StateBoss fills from state.xml or the live window and writes back; it does
 * no checks of its own.
 */
package com.garmedor.ui;

import org.eclipse.swt.graphics.Rectangle;

/** The layout of the application window, saved at exit and restored at the next start. */
public class AppWindowLayout {
	public boolean maximized;
	public boolean minimized;
	public boolean fullScreen;
	public boolean hasIntro;
	public boolean hasEmptyCompareEditor;
	public boolean hasEmptyCompareView;
	public boolean hasEmptyScriptEditor;
	/**
	 * Bounds start as zero rectangles, the same value StateBoss uses for a missing part or saved
	 * entry; the setters keep the given object without copying it.
	 */
	private Rectangle appWindowBounds = new Rectangle(0, 0, 0, 0);
	private Rectangle compareViewBounds = new Rectangle(0, 0, 0, 0);
	private Rectangle consoleViewBounds = new Rectangle(0, 0, 0, 0);

	public Rectangle getAppWindowBounds() {
		return appWindowBounds;
	}

	public void setAppWindowBounds(Rectangle bounds) {
		appWindowBounds = bounds;
	}

	public Rectangle getCompareViewBounds() {
		return compareViewBounds;
	}

	public void setCompareViewBounds(Rectangle bounds) {
		compareViewBounds = bounds;
	}

	public Rectangle getConsoleViewBounds() {
		return consoleViewBounds;
	}

	public void setConsoleViewBounds(Rectangle bounds) {
		consoleViewBounds = bounds;
	}
}
