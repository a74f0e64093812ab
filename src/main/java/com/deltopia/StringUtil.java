/*
 * Null-tolerant string helpers: null becomes the empty string, and null also counts as empty.
 */
package com.deltopia;

public final class StringUtil {
	public static String makeSafe(String s) {
		return s == null ? "" : s;
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private StringUtil() {
	}
}
