package com.garmedor.ui.actions;

import com.garmedor.PrefKey;

/** Help > GarmeDor online: opens its address in the browser. */
public class DWOnlineAction extends UrlAction {
	public DWOnlineAction() {
		super("dwOnline", PrefKey.URL_PRODUCT);
	}
}
