package com.garmedor.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

public final class TrayItemHelper {
	/** @return a tray item with the shell's image, or null when the system has no tray */
	public static TrayItem createTrayItem(Shell shell) {
		Tray tray = shell.getDisplay().getSystemTray();
		if (tray == null) return null;
		TrayItem item = new TrayItem(tray, SWT.NONE);
		item.setImage(shell.getImage());
		return item;
	}

	private TrayItemHelper() {
	}
}
