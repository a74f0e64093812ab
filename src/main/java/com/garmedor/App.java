/*
 * Singleton built when the class loads, holding one view, document, script and state boss, which
 * the IApp accessors hand out.
 */
package com.garmedor;

import com.garmedor.interfaces.IApp;

/** The application's bosses. */
public final class App implements IApp {
	/**
	 * Created when the class loads, so every caller of instance() shares the same four bosses.
	 */
	private static final App INSTANCE = new App();

	public static App instance() {
		return INSTANCE;
	}

	private final ViewBoss viewBoss = new ViewBoss();
	private final DocBoss docBoss = new DocBoss();
	private final ScriptBoss scriptBoss = new ScriptBoss();
	private final StateBoss stateBoss = new StateBoss();

	@Override
	public ViewBoss viewBoss() {
		return viewBoss;
	}

	@Override
	public DocBoss docBoss() {
		return docBoss;
	}

	@Override
	public ScriptBoss scriptBoss() {
		return scriptBoss;
	}

	@Override
	public StateBoss stateBoss() {
		return stateBoss;
	}

	private App() {
	}
}
