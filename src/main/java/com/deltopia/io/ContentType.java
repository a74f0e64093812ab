/*
 * Kinds of content; only TEXT is declared.
 */
package com.deltopia.io;

public enum ContentType {
	TEXT
}
