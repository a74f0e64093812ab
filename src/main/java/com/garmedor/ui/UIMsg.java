/*
 * Message holder: its static block has NLS fill each public static field from a bundle named after
 * this class, matching keys to field names.
 */
package com.garmedor.ui;

import org.eclipse.osgi.util.NLS;

public class UIMsg extends NLS {
	public static String CopyMoveAction_text;
	public static String FileComparisonTopAction_text;
	public static String FolderComparisonTopAction_text;
	public static String SwapTopAction_text;
	public static String ScriptTopAction_text;
	public static String AddonInfo_trialEnded;
	public static String AddonInfo_trialReminder;

	static {
		NLS.initializeMessages(UIMsg.class.getName(), UIMsg.class);
	}

	private UIMsg() {
	}
}
