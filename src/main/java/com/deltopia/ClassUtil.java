/*
 * Static helpers that return a class's package name or simple name; the class has no instances.
 */
package com.deltopia;

public final class ClassUtil {
	public static String getPackageName(Class<?> clazz) {
		return clazz.getPackage().getName();
	}

	public static String getSimpleName(Class<?> clazz) {
		return clazz.getSimpleName();
	}

	private ClassUtil() {
	}
}
