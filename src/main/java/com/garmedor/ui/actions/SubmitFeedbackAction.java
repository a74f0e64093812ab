package com.garmedor.ui.actions;

import com.garmedor.PrefKey;
import com.garmedor.RemoteUtil;

import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbenchWindow;

/** Help > Submit Feedback: an e-mail address and a message sent to the feedback address. */
public class SubmitFeedbackAction extends BaseAction {
	public SubmitFeedbackAction(IWorkbenchWindow window) {
		super("submitFeedback", window);
	}

	@Override
	public void run() {
		new InstallLicenseAction.Form(shell(), "Submit Feedback", "&E-mail:", "&Message:", SWT.MULTI | SWT.WRAP | SWT.V_SCROLL,
				this::send).open();
	}

	/** @return null when sent, else why not */
	public String send(String email, String text) {
		try {
			RemoteUtil.request(PrefKey.URL_FEEDBACK.value(), "POST", "From: " + email + "\n" + text);
			return null;
		} catch (IOException ex) {
			return "The feedback could not be sent: " + ex.getMessage();
		}
	}
}
