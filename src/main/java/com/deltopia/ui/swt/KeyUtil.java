/*
 * Tests an SWT event's key code or modifier state, and stores a modifier on a widget under
 * MODIFIER_KEY.
 */
package com.deltopia.ui.swt;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Widget;

public final class KeyUtil {
	public static final String MODIFIER_KEY = "modifier";

	public static boolean hasKey(Event e, int key) {
		return e.keyCode == key;
	}

	public static boolean hasMask(Event e, int mask) {
		return hasMask(e.stateMask, mask);
	}

	/**
	 * True only when every bit of mask is set in state, so state 0x30 with mask 0x10 gives true,
	 * and a zero mask always gives true.
	 */
	public static boolean hasMask(int state, int mask) {
		return (state & mask) == mask;
	}

	/** Keeps the modifiers held while the widget was selected. */
	public static void setModifier(Widget widget, int modifier) {
		widget.setData(MODIFIER_KEY, modifier);
	}

	private KeyUtil() {
	}
}
