/*
 * Singleton that passes each task to the workbench display's asyncExec, so execute returns at once
 * and the task runs later.
 */
package com.deltopia.ui.concurrency;

import org.eclipse.ui.PlatformUI;

/** Runs tasks on the UI thread. */
public final class GuiExecutor {
	private static final GuiExecutor INSTANCE = new GuiExecutor();

	public static GuiExecutor instance() {
		return INSTANCE;
	}

	public void execute(Runnable task) {
		PlatformUI.getWorkbench().getDisplay().asyncExec(task);
	}

	private GuiExecutor() {
	}
}
