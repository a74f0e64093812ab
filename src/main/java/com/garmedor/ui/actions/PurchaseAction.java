package com.garmedor.ui.actions;

import com.garmedor.PrefKey;

/** Help > Purchase: opens its address in the browser. */
public class PurchaseAction extends UrlAction {
	public PurchaseAction() {
		super("purchase", PrefKey.URL_PURCHASE);
	}
}
