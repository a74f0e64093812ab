/*
 * Runs the application's own startup on the calling thread while a daemon thread waits until the
 * workbench has a window. That thread then finds every *Test.class in the test bundle, runs the
 * classes with JUnit and prints each failure and the totals. It sets the exit code to 0 only when
 * all tests pass, then asks the workbench to close, which ends the application's start and returns
 * the code.
 */
package com.garmedor.test;

import com.garmedor.product.application.internal.Application;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Starts GarmeDor and runs every *Test class of this fragment in its workbench; exit 1 unless all pass. */
public class TestApplication implements IApplication {
	/**
	 * Written by the test thread and read by the main thread after the workbench closes; it starts
	 * at 1 so an exception or an unfinished run counts as failure.
	 */
	private volatile int exit = 1;

	@Override
	public Object start(IApplicationContext context) throws Exception {
		Thread t = new Thread(this::runTests);
		// Daemon, so the thread cannot keep the JVM alive once the workbench has closed.
		t.setDaemon(true);
		t.start();
		new Application().start(context);
		return exit;
	}

	private void runTests() {
		try {
			while (!PlatformUI.isWorkbenchRunning() || PlatformUI.getWorkbench().isStarting()
					|| PlatformUI.getWorkbench().getDisplay().syncCall(PlatformUI.getWorkbench()::getWorkbenchWindowCount) == 0)
				Thread.sleep(100);
			List<Class<?>> tests = new ArrayList<>();
			for (URL u : Collections.list(Platform.getBundle("com.garmedor.product.application.tests").findEntries("/", "*Test.class", true))) {
				String p = u.getPath();
				// A bundle path such as /com/garmedor/test/ScriptTest.class loses its leading
				// slash and the six characters of ".class" to become com.garmedor.test.ScriptTest.
				tests.add(Class.forName(p.substring(1, p.length() - 6).replace('/', '.')));
			}
			Result r = new JUnitCore().run(tests.toArray(new Class<?>[0]));
			for (Failure f : r.getFailures())
				System.out.println(f.getTestHeader() + "\n" + f.getTrace());
			System.out.println(r.getRunCount() - r.getFailureCount() + " passed, " + r.getFailureCount() + " failed");
			if (r.wasSuccessful())
				exit = 0;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		IWorkbench w = PlatformUI.getWorkbench();
		// Closing must happen on the UI thread, and it runs even when the tests threw, so the
		// application always ends.
		w.getDisplay().asyncExec(w::close);
	}

	@Override
	public void stop() {
	}
}
