package com.deltopia.ui.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/** Windows only: sends the mouse wheel to the control under the cursor instead of the focus. */
public class Win32MouseWheelFilter {
	public Win32MouseWheelFilter(final Display display) {
		display.addFilter(SWT.MouseVerticalWheel, e -> {
			Control target = display.getCursorControl();
			if (target != null && target != e.widget) {
				e.doit = false;
				target.notifyListeners(SWT.MouseVerticalWheel, e);
			}
		});
	}
}
