package com.garmedor;

import org.eclipse.ui.IMemento;

public interface IPersistable {
	/** Loads from memento, or when null from its own file (path null: the file it has). */
	void doLoad(IMemento memento, String path);
}
