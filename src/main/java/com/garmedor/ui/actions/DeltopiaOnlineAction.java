package com.garmedor.ui.actions;

import com.garmedor.PrefKey;

/** Help > Deltopia online: opens its address in the browser. */
public class DeltopiaOnlineAction extends UrlAction {
	public DeltopiaOnlineAction() {
		super("deltopiaOnline", PrefKey.URL_MAKER);
	}
}
