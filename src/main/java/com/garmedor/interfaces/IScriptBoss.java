package com.garmedor.interfaces;

import java.util.NavigableSet;

import org.eclipse.ui.IWorkbenchPart;

public interface IScriptBoss {
	/** @param path the script file, null for a new one; @param show opens its editor */
	IScriptDoc openScript(String path, boolean show);

	/** @return the known scripts, the most recently used last */
	NavigableSet<IScriptDoc> scriptDocs();

	void viewDoc(IScriptDoc doc, boolean activate);

	void partClosed(IWorkbenchPart part);
}
