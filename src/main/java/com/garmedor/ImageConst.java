package com.garmedor;

/** Paths of the icons in the bundle. */
public final class ImageConst {
	public static final String OPEN_SELECTED = "icons/open_selected.png";
	public static final String COMPARE_SELECTED_FOLDERS = "icons/compare_selected_folders.png";

	private ImageConst() {
	}
}
