/*
 * Opens a modal, resizable dialog that shows the active comparison's printed pages as scaled
 * images in a scrolling column, with a button that closes the dialog and runs the accessor's
 * "print" action. The pages are drawn by PrintAction.paint. It uses the lines, page size and
 * orientation that PrintAction and PageSetupAction supply, so the preview draws from the same data
 * as printing.
 */
package com.garmedor.ui.actions;

import com.garmedor.ui.actions.PrintAction.Line;

import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

/** Print Preview: a dialog with the pages of the active comparison as they print, and a Print button. */
public class PrintPreviewAction extends BaseAction {
	/**
	 * Applied both to the image size and to the painting, so a page 800 pixels wide becomes an
	 * image 600 wide.
	 */
	private static final double SCALE = 0.75;
	private final IActionAccessor accessor;

	public PrintPreviewAction(ResourceBundle bundle, IWorkbenchWindow window, IActionAccessor accessor) {
		super(bundle, "PrintPreviewAction.", "printPreview", window, AS_PUSH_BUTTON);
		this.accessor = accessor;
		needsComparison();
	}

	@Override
	public void run() {
		IWorkbenchPart part = ActionMaker.comparison(window());
		// Without an active comparison no dialog is opened.
		if (part == null) return;
		Shell dialog = new Shell(shell(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		dialog.setText("Print Preview - " + part.getTitle());
		dialog.setLayout(new GridLayout());
		ScrolledComposite scroll = new ScrolledComposite(dialog, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		scroll.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Composite pages = new Composite(scroll, SWT.NONE);
		pages.setLayout(new GridLayout());
		List<Line> lines = PrintAction.lines(part);
		// The orientation last chosen in page setup is a shared static field, read once for the
		// whole preview.
		int orientation = PageSetupAction.orientation;
		Point size = PrintAction.pageSize(orientation);
		// n starts at 1 so page 0 is always painted. Each paint call returns the page count, which
		// becomes the new loop bound: if page 0 reports 3, pages 1 and 2 follow.
		for (int p = 0, n = 1; p < n; p++) {
			Image image = new Image(dialog.getDisplay(), (int)(size.x * SCALE), (int)(size.y * SCALE));
			GC gc = new GC(image);
			// A new image's pixels are not white, so the page background is filled before
			// painting.
			gc.setBackground(dialog.getDisplay().getSystemColor(SWT.COLOR_WHITE));
			gc.fillRectangle(image.getBounds());
			n = PrintAction.paint(gc, SCALE, part.getTitle(), lines, p, orientation);
			// The GC is released before the image is handed to a label.
			gc.dispose();
			Label label = new Label(pages, SWT.BORDER);
			label.setImage(image);
			// The label does not own its image, so disposing it with the label frees it when the
			// dialog closes.
			label.addDisposeListener(e -> image.dispose());
		}
		scroll.setContent(pages);
		// A ScrolledComposite does not size its content, so without this the page column would
		// have no size.
		pages.setSize(pages.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		Button print = new Button(dialog, SWT.PUSH);
		print.setText("Print...");
		// The dialog is closed before printing starts, so the modal preview is not left behind the
		// print dialog.
		print.addListener(SWT.Selection, e -> {
			dialog.close();
			accessor.getAction("print").run();
		});
		// The width is one scaled page plus 60 pixels for borders and the scroll bar (800 gives
		// 660). The height is fixed at 700.
		dialog.setSize((int)(size.x * SCALE) + 60, 700);
		dialog.open();
	}
}
