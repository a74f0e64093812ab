package com.garmedor.ui;

import com.deltopia.jface.util.StatusLineUtil;
import com.garmedor.PrefKey;
import com.garmedor.RemoteUtil;
import com.garmedor.product.application.internal.ApplicationProductPlugin;

import java.io.IOException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.osgi.framework.Version;

/** The command com.garmedor.ui.updates: asks the update address for the newest version and tells the status line. */
public class UpdateHandler extends AbstractHandler {
	@Override
	public Object execute(ExecutionEvent event) {
		String message = check();
		StatusLineUtil.setTimedMessage(((WorkbenchWindow)UIUtil.getActiveWindow()).getStatusLineManager(), message);
		return message;
	}

	/** @return the status line message: whether the version the update address serves is newer than this bundle's */
	public static String check() {
		Version current = ApplicationProductPlugin.getDefault().getBundle().getVersion();
		try {
			Version newest = Version.parseVersion(RemoteUtil.request(PrefKey.URL_UPDATE.value(), "GET", null).trim());
			return newest.compareTo(current) > 0 ? NLS.bind("GarmeDor {0} is available; this is {1}.", newest, current)
					: NLS.bind("GarmeDor {0} is up to date.", current);
		} catch (IOException | IllegalArgumentException ex) {
			return "The check for updates failed: " + ex.getMessage();
		}
	}
}
