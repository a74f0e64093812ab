package com.garmedor.script;

/** The panes of a comparison: REF the ancestor, ONE the left, TWO the right. */
public enum Role {
	REF, ONE, TWO;

	public static int count() {
		return values().length;
	}

	/** @return the number of the -titleN= argument: REF 0, ONE 1, TWO 2 */
	public int toInt() {
		return ordinal();
	}
}
