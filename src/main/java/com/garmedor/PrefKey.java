package com.garmedor;

/**
 * The preferences with their defaults. A system property named garmedor.KEY (say
 * -Dgarmedor.URL_UPDATE=...) replaces a default.
 */
public enum PrefKey {
	/** reopen the comparisons open at the last exit */
	C_LAUNCH_MRU("true"),
	C_CHECK_FOR_UPDATES("true"),
	C_IGNORE_WHITE_SPACE("false"),
	URL_HELP("https://garmedor.com/help"),
	URL_PURCHASE("https://garmedor.com/purchase"),
	URL_PRODUCT("https://garmedor.com"),
	URL_MAKER("https://deltopia.com"),
	URL_LICENSE("http://localhost:8765/license"),
	URL_FEEDBACK("http://localhost:8765/feedback"),
	URL_UPDATE("http://localhost:8765/version");

	public final String defaultValue;

	PrefKey(String defaultValue) {
		this.defaultValue = System.getProperty("garmedor." + name(), defaultValue);
	}

	public String value() {
		return PrefUtil.getPrefStore().getString(name());
	}
}
