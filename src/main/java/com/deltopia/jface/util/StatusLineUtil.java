package com.deltopia.jface.util;

import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.texteditor.StatusLineContributionItem;

public final class StatusLineUtil {
	private static final String ID = "com.deltopia.timedMessage";
	private static final int TIMEOUT = 15000;

	/**
	 * Shows message in the status line for a while, as a field of its own: the plain message is reset
	 * whenever a part is activated.
	 */
	public static void setTimedMessage(final IStatusLineManager manager, String message) {
		manager.remove(ID);
		final StatusLineContributionItem item = new StatusLineContributionItem(ID, true, message.length() + 2);
		item.setText(message);
		manager.add(item);
		manager.update(true);
		Display.getCurrent().timerExec(TIMEOUT, () -> {
			if (manager.remove(item) != null) manager.update(true);
		});
	}

	private StatusLineUtil() {
	}
}
