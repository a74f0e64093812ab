package com.garmedor.ui;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/** A combo whose selection may carry the held modifier (KeyUtil.setModifier). */
public class MenuCombo extends Combo {
	public MenuCombo(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected void checkSubclass() {
	}
}
