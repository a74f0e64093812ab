package com.garmedor.test;

import com.garmedor.product.application.internal.Application;
import com.garmedor.ui.CompareEditor;
import com.garmedor.ui.CompareView;
import com.garmedor.ui.UIUtil;
import com.garmedor.ui.actions.IActionAccessor;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

/** Runs code on the UI thread, makes files, runs the window's actions and answers its dialogs. */
public final class TestUtil {
	public interface Code {
		void run() throws Exception;
	}

	public static <T> T ui(Callable<T> code) {
		try {
			return Display.getDefault().syncCall(code::call);
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	public static void exec(Code code) {
		ui(() -> {
			code.run();
			return null;
		});
	}

	public static File file(File dir, String name, String text) throws IOException {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
		return f;
	}

	public static File dir() throws IOException {
		return Files.createTempDirectory("gd").toFile();
	}

	/** Runs the action the window's advisor registered under id, as the user can: only when enabled. */
	public static void run(String id) {
		exec(() -> {
			IAction action = ((IActionAccessor)UIUtil.actionAdvisor()).getAction(id);
			if (!action.isEnabled()) throw new IllegalStateException(id + " is disabled"); // an Error would stay on the UI thread
			action.run();
		});
	}

	/** Presses the default button (yes) or closes (no) the next dialog that opens. */
	public static void answer(boolean yes) {
		Display.getDefault().asyncExec(() -> answer(yes, 50));
	}

	private static void answer(boolean yes, int tries) {
		Shell s = null;
		for (Shell shell : Display.getDefault().getShells())
			if (shell.getParent() != null && shell.isVisible()) s = shell;
		if (s == null) {
			if (tries > 0) Display.getDefault().timerExec(100, () -> answer(yes, tries - 1));
			return;
		}
		Button b = s.getDefaultButton();
		if (yes && b != null)
			b.notifyListeners(SWT.Selection, null);
		else
			s.close();
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !ui(condition::getAsBoolean); i++)
			Thread.sleep(100);
	}

	/** Opens paths as the command line does (Application.openResources). */
	public static void open(String... paths) {
		exec(() -> {
			Method m = Application.class.getDeclaredMethod("openResources", List.class);
			m.setAccessible(true);
			m.invoke(Application.getInstance(), new ArrayList<>(Arrays.asList(paths)));
		});
	}

	public static CompareEditor editor() {
		return ui(() -> (CompareEditor)UIUtil.getActiveWindow().getActivePage().getActiveEditor());
	}

	/** Closes every comparison without asking. */
	public static void closeAll() {
		exec(() -> {
			IWorkbenchPage page = UIUtil.getActiveWindow().getActivePage();
			page.closeAllEditors(false);
			for (CompareView v : UIUtil.getCompareViews(UIUtil.getActiveWindow()))
				page.hideView(v);
		});
	}

	private TestUtil() {
	}
}
