package com.garmedor;

/** Switches kept in the saved state, on by default (StateBoss.is). */
public enum Pre {
	/** an empty text comparison opens when nothing else is open */
	V_1993
}
