package com.garmedor;

/** What the user may run: a licence's edition, or the trial. */
public class Addon {
	public enum Edition {
		STANDARD, PROFESSIONAL, TRIAL
	}

	private final Edition edition;
	public final String licensedTo;
	public final String key;
	public final String email;

	public Addon(Edition edition, String licensedTo, String key, String email) {
		this.edition = edition;
		this.licensedTo = licensedTo;
		this.key = key;
		this.email = email;
	}

	public Edition edition() {
		return edition;
	}
}
