/*
 * Shows a two-field dialog for the licence key and e-mail and passes both to
 * AddonInfoUtil.installLicense. The dialog closes when that call returns and keeps showing the
 * message when it throws. Form itself is generic: a title, two labels, the style of its second
 * field, and a function that answers null on success or an error text.
 */
package com.garmedor.ui.actions;

import com.garmedor.AddonInfoUtil;

import java.io.IOException;
import java.util.function.BinaryOperator;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;

/** Help > Install Licence: the key is sent to the licence server, whose answer decides. */
public class InstallLicenseAction extends BaseAction {
	public InstallLicenseAction(IWorkbenchWindow window) {
		super("installLicense", window);
	}

	@Override
	public void run() {
		// The method reference install is the sender; SWT.SINGLE makes the e-mail a one-line
		// field.
		new Form(shell(), "Install Licence", "Licence &key:", "&E-mail:", SWT.SINGLE, this::install).open();
	}

	/** @return null when the server accepted the key, else its refusal */
	public String install(String key, String email) {
		// An IOException from the install call becomes the refusal text shown in the dialog's
		// title area.
		try {
			AddonInfoUtil.installLicense(key, email);
			return null;
		} catch (IOException ex) {
			return "The licence was refused: " + ex.getMessage();
		}
	}

	/** Two fields; OK sends them and closes when the sender answers null, else shows its answer. */
	static class Form extends TitleAreaDialog {
		private final String[] labels;
		private final int style;
		private final BinaryOperator<String> send;
		private Text one, two;

		Form(Shell shell, String title, String label1, String label2, int style2, BinaryOperator<String> send) {
			super(shell);
			// Index 0 holds the title, 1 and 2 the two field labels.
			labels = new String[] { title, label1, label2 };
			// The style applies only to the second field; the first is always single-line.
			style = style2;
			this.send = send;
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			getShell().setText(labels[0]);
			setTitle(labels[0]);
			// The area from super is the title dialog's own composite; a two-column grid puts each
			// label beside its field.
			Composite area = new Composite((Composite)super.createDialogArea(parent), SWT.NONE);
			area.setLayoutData(new GridData(GridData.FILL_BOTH));
			area.setLayout(new GridLayout(2, false));
			one = field(area, labels[1], SWT.SINGLE);
			two = field(area, labels[2], style);
			return area;
		}

		private static Text field(Composite area, String label, int style) {
			new Label(area, SWT.NONE).setText(label);
			Text text = new Text(area, SWT.BORDER | style);
			GridData data = new GridData(GridData.FILL_BOTH);
			data.widthHint = 320;
			// A single-line field keeps its natural height; any other style, such as SWT.MULTI,
			// gets 120 pixels.
			data.heightHint = style == SWT.SINGLE ? SWT.DEFAULT : 120;
			text.setLayoutData(data);
			return text;
		}

		@Override
		protected void okPressed() {
			// The sender is called synchronously. Null closes the dialog as OK, and any other
			// string becomes the error message while the fields stay for correction.
			String error = send.apply(one.getText(), two.getText());
			if (error == null) super.okPressed();
			else setErrorMessage(error);
		}
	}
}
