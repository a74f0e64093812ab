/*
 * Shows the About text in an information dialog with the buttons OK and Copy to Clipboard.
 * aboutText builds that text from the product name, bundle version, addon edition, and either the
 * licence details or the trial days left. run puts the same string on the clipboard when the
 * second button is chosen.
 */
package com.garmedor.ui.actions;

import com.garmedor.Addon;
import com.garmedor.AddonInfoUtil;
import com.garmedor.product.application.internal.ApplicationMessages;
import com.garmedor.product.application.internal.ApplicationProductPlugin;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.ui.IWorkbenchWindow;

/** Help > About: product, version, edition and the licence or the trial days left; the button Copy to Clipboard copies it. */
public class AboutAction extends BaseAction {
	public AboutAction(IWorkbenchWindow window) {
		super("about", window);
	}

	@Override
	public void run() {
		String text = aboutText();
		// The title is the action's label without its & mnemonic marker. open returns the chosen
		// button's index, 0 for OK and 1 for Copy to Clipboard, so every other result returns
		// without copying.
		if (new MessageDialog(shell(), getText().replace("&", ""), null, text, MessageDialog.INFORMATION, 0, IDialogConstants.OK_LABEL,
				ApplicationMessages.AboutAction_copyToClipboard).open() != 1) return;
		// The clipboard holds native resources, so it is disposed as soon as its contents are set.
		Clipboard clipboard = new Clipboard(shell().getDisplay());
		clipboard.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
		clipboard.dispose();
	}

	public String aboutText() {
		Addon addon = AddonInfoUtil.addonInfo();
		// Platform.getProduct() is null when the run defines no product, so the name falls back to
		// GarmeDor.
		String name = Platform.getProduct() != null ? Platform.getProduct().getName() : "GarmeDor";
		String text = NLS.bind(ApplicationMessages.AboutAction_productInfo,
				new Object[] { name, ApplicationProductPlugin.getDefault().getBundle().getVersion(), addon.edition() }) + "\n";
		// A negative count marks a licensed install and lists holder, key and e-mail; zero or more
		// shows the remaining-days message, e.g. 12 fills that count into it.
		int days = AddonInfoUtil.remainingDays();
		if (days < 0) text += NLS.bind(ApplicationMessages.AboutAction_licensedTo, addon.licensedTo) + "\n"
				+ NLS.bind(ApplicationMessages.AboutAction_licenseKey, addon.key) + "\n" + NLS.bind(ApplicationMessages.AboutAction_email, addon.email);
		else text += NLS.bind(ApplicationMessages.AboutAction_remainingDays, days);
		return text + "\n" + ApplicationMessages.AboutAction_company;
	}
}
