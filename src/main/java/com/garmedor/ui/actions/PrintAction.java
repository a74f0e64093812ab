package com.garmedor.ui.actions;

import com.garmedor.DiffDoc.Entry;
import com.garmedor.DiffDoc.Status;
import com.garmedor.UriInfo;
import com.garmedor.ViewBoss;
import com.garmedor.script.Role;
import com.garmedor.ui.DiffView;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Print: the print dialog, then the active comparison's pages (each pane in turn with its line
 * colours, or the entries of a folder comparison), its title as header. The page layout, in points
 * on an A4 page, serves the preview too.
 */
public class PrintAction extends BaseAction {
	/** A printed line and its background, or null. */
	record Line(String text, RGB bg) {
	}

	private static final int MARGIN = 36, HEAD = 20;
	private static final RGB HEADING = new RGB(225, 225, 225), CHANGED = new RGB(220, 232, 255);

	public PrintAction(ResourceBundle bundle, IWorkbenchWindow window) {
		super(bundle, "PrintAction.", "print", window, AS_PUSH_BUTTON);
		needsComparison();
	}

	@Override
	public void run() {
		IWorkbenchPart part = ActionMaker.comparison(window());
		if (part == null) return;
		PrinterData data = new PrinterData();
		data.orientation = PageSetupAction.orientation;
		PrintDialog dialog = new PrintDialog(shell());
		dialog.setPrinterData(data);
		data = dialog.open();
		if (data == null) return;
		List<Line> lines = lines(part);
		Printer printer = new Printer(data);
		try {
			Point size = pageSize(data.orientation);
			double scale = Math.min(printer.getClientArea().width / (double)size.x, printer.getClientArea().height / (double)size.y);
			printer.startJob(part.getTitle());
			for (int p = 0, n = 1; p < n; p++) {
				printer.startPage();
				GC gc = new GC(printer);
				n = paint(gc, scale, part.getTitle(), lines, p, data.orientation);
				gc.dispose();
				printer.endPage();
			}
			printer.endJob();
		} finally {
			printer.dispose();
		}
	}

	/** @return the lines of a comparison as they print */
	static List<Line> lines(IWorkbenchPart part) {
		List<Line> lines = new ArrayList<>();
		DiffView dv = part.getAdapter(DiffView.class);
		if (dv == null) for (Entry e : ViewBoss.docOf(part).entries)
			lines.add(new Line(e.path + (e.folder ? "/" : "") + "  " + e.status, e.status == Status.SAME ? null : CHANGED));
		else for (Role role : new Role[] { Role.ONE, Role.TWO, Role.REF }) {
			if (dv.viewer(role) == null) continue;
			UriInfo info = dv.doc().uri(role);
			lines.add(new Line(info.title() + "  " + info.path, HEADING));
			StyledText text = dv.viewer(role).getTextWidget();
			for (int i = 0; i < text.getLineCount(); i++) {
				Color bg = text.getLineBackground(i);
				lines.add(new Line(text.getLine(i), bg == null ? null : bg.getRGB()));
			}
		}
		return lines;
	}

	/** @return the page size in points for PrinterData.PORTRAIT or LANDSCAPE */
	static Point pageSize(int orientation) {
		return orientation == PrinterData.LANDSCAPE ? new Point(842, 595) : new Point(595, 842);
	}

	/** Draws page p with scale pixels a point, the lines spaced by the font's height; @return the number of pages */
	static int paint(GC gc, double scale, String title, List<Line> lines, int p, int orientation) {
		Point size = pageSize(orientation);
		int x = (int)(MARGIN * scale), w = (int)((size.x - 2 * MARGIN) * scale);
		Font font = new Font(gc.getDevice(), "Monospace", (int)Math.max(1, Math.round(8 * scale * 72 / gc.getDevice().getDPI().y)),
				SWT.NORMAL);
		gc.setFont(font);
		int step = gc.getFontMetrics().getHeight(), top = (int)((MARGIN + HEAD) * scale);
		int per = Math.max(1, ((int)((size.y - MARGIN) * scale) - top) / step), pages = Math.max(1, (lines.size() + per - 1) / per);
		gc.setClipping(x, 0, w, (int)(size.y * scale));
		gc.drawText(title + "   " + (p + 1) + "/" + pages, x, x, true);
		for (int i = 0; i < per && p * per + i < lines.size(); i++) {
			Line line = lines.get(p * per + i);
			int y = top + i * step;
			if (line.bg() != null) {
				gc.setBackground(new Color(line.bg()));
				gc.fillRectangle(x, y, w, step);
			}
			gc.drawText(line.text(), x, y, SWT.DRAW_TAB | SWT.DRAW_TRANSPARENT);
		}
		font.dispose();
		return pages;
	}
}
