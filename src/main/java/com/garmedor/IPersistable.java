package com.garmedor;

import org.eclipse.ui.IMemento;

public interface IPersistable {
	/** Loads from its own file (path null: the file it has); memento is unused. */
	void doLoad(IMemento memento, String path);
}
