/*
 * Gives access to the four managers: views, docs, scripts and state.
 */
package com.garmedor.interfaces;

public interface IApp {
	IViewBoss viewBoss();

	IDocBoss docBoss();

	IScriptBoss scriptBoss();

	IStateBoss stateBoss();
}
