package com.garmedor.interfaces;

public interface IScriptDoc {
	/** Opens each comparison of the script and writes one result line a comparison to the console. */
	void runScript();

	boolean getHasOpenView();
}
