package com.garmedor;

import com.garmedor.Addon.Edition;
import com.garmedor.ui.UIMsg;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;

/**
 * The licence and the trial. The first start begins a trial of TRIAL_DAYS days whose start is kept
 * in the user's home; a licence holds only after the licence server accepted its key.
 */
public final class AddonInfoUtil {
	public static final int TRIAL_DAYS = 30;
	private static final long DAY = 24L * 60 * 60 * 1000;
	private static Addon licensed;

	public static File trialFile() {
		return new File(System.getProperty("user.home"), ".garmedor/trial");
	}

	public static Addon addonInfo() {
		return licensed != null ? licensed : new Addon(Edition.TRIAL, null, null, null);
	}

	/** @return the days left in the trial, -1 when licensed */
	public static int remainingDays() {
		if (licensed != null) return -1;
		long start = trialStart(), elapsed = System.currentTimeMillis() - start; // the first call writes the start
		return elapsed < 0 ? 0 : (int)Math.max(0, TRIAL_DAYS - elapsed / DAY);
	}

	private static long trialStart() {
		File file = trialFile();
		try {
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				Files.writeString(file.toPath(), Long.toString(System.currentTimeMillis()));
			}
			return Long.parseLong(Files.readString(file.toPath()).trim());
		} catch (IOException | NumberFormatException ex) {
			return 0; // an unreadable trial has ended
		}
	}

	/** @return true when licensed or in the trial; otherwise tells the user and returns false */
	public static boolean validate() {
		if (licensed != null || remainingDays() > 0) return true;
		MessageDialog.openError(null, "GarmeDor", NLS.bind(UIMsg.AddonInfo_trialEnded, TRIAL_DAYS));
		return false;
	}

	public static String constructReminderMessage() {
		return NLS.bind(UIMsg.AddonInfo_trialReminder, remainingDays());
	}

	/**
	 * Sends the key to the licence server; its answer (lines edition=, licensedTo=) makes the licence.
	 *
	 * @throws IOException with the server's refusal
	 */
	public static Addon installLicense(String key, String email) throws IOException {
		String answer = RemoteUtil.request(PrefKey.URL_LICENSE.defaultValue, "POST",
				"key=" + URLEncoder.encode(key, StandardCharsets.UTF_8) + "&email=" + URLEncoder.encode(email, StandardCharsets.UTF_8));
		Properties p = new Properties();
		p.load(new java.io.StringReader(answer));
		try {
			licensed = new Addon(Edition.valueOf(p.getProperty("edition")), p.getProperty("licensedTo"), key, email);
		} catch (RuntimeException ex) {
			throw new IOException("The answer names no edition.");
		}
		return licensed;
	}

	private AddonInfoUtil() {
	}
}
