package com.garmedor.ui.actions;

import org.eclipse.jface.action.IAction;

/** Finds the registered actions of a window by id. */
public interface IActionAccessor {
	IAction getAction(String id);
}
