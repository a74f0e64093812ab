/*
 * Reads the operating system and the SWT platform once, when the class loads, from system
 * properties, and keeps them as flags and a major.minor version number.
 */
package com.deltopia.util;

import org.eclipse.swt.SWT;

public final class OS {
	private static final String NAME = System.getProperty("os.name").toLowerCase();
	public static final boolean WIN = NAME.startsWith("windows");
	public static final boolean OSX = NAME.startsWith("mac");
	public static final boolean LINUX = NAME.startsWith("linux");
	public static final boolean COCOA = "cocoa".equals(SWT.getPlatform());
	/** major.minor of os.version */
	public static final double OS_VERSION = version(System.getProperty("os.version"));

	private static double version(String v) {
		// Takes the leading digits and an optional dot part: "10.15.7" gives 10.15, "6" gives 6.0,
		// and a version that starts with no digit gives 0.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("^(\\d+)(\\.\\d+)?").matcher(v);
		return m.find() ? Double.parseDouble(m.group()) : 0;
	}

	private OS() {
	}
}
