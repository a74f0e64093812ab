package com.garmedor.ui.actions;

import com.garmedor.PrefKey;

import org.eclipse.swt.program.Program;

/** Opens the address a preference holds in the system browser. */
public abstract class UrlAction extends BaseAction {
	private final PrefKey url;

	protected UrlAction(String id, PrefKey url) {
		super(id, null);
		this.url = url;
	}

	@Override
	public void run() {
		if (!Program.launch(url.value())) showError("No browser could be started for " + url.value());
	}
}
