package com.garmedor.ui.actions;

import com.garmedor.PrefKey;

/** Help > Online Help: opens its address in the browser. */
public class OnlineHelpAction extends UrlAction {
	public OnlineHelpAction() {
		super("onlineHelp", PrefKey.URL_HELP);
	}
}
