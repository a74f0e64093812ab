package com.deltopia.jface.util;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/** Empty space between tool bar groups; the first one is wider. */
public class Spacer extends ContributionItem {
	private final boolean first;

	public Spacer(boolean first) {
		this.first = first;
	}

	@Override
	public void fill(ToolBar parent, int index) {
		new ToolItem(parent, SWT.SEPARATOR, index).setWidth(first ? 24 : 12);
	}
}
