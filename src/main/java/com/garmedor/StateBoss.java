/*
 * Keeps the window layout and a static table of on/off switches across runs by writing them to
 * state.xml in the plugin's state location. loadState registers a workbench listener, once per
 * instance, whose preShutdown calls saveState; it then reads the file into the shared
 * AppWindowLayout and the switch table. saveState refreshes the layout from the active window when
 * one is live, writes every layout field and every Pre value back, and then asks the doc and
 * script managers to save. appWindowLayout returns the same layout object that these two methods
 * fill.
 */
package com.garmedor;

import com.garmedor.interfaces.IStateBoss;
import com.garmedor.product.application.internal.ApplicationProductPlugin;
import com.garmedor.ui.AppWindowLayout;
import com.garmedor.ui.CompareEditor;
import com.garmedor.ui.CompareView;
import com.garmedor.ui.ScriptEditor;
import com.garmedor.ui.UIUtil;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.EnumMap;
import java.util.Map;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.internal.PartSite;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The window layout and switches, saved in the workspace at exit and read at the next start. */
public class StateBoss implements IStateBoss {
	private static final Logger LOG = LoggerFactory.getLogger(StateBoss.class);
	/**
	 * Static, so the switches are shared by every instance and readable through is() without one;
	 * a Pre is present only after loadState found it in the file.
	 */
	private static final Map<Pre, Boolean> switches = new EnumMap<>(Pre.class);
	private final AppWindowLayout layout = new AppWindowLayout();
	private boolean listening;

	/** @return the switch as saved, on by default */
	public static boolean is(Pre pre) {
		// A switch absent from the map reads as true, and saveState writes this value for every
		// Pre, so the next file holds all of them.
		return switches.getOrDefault(pre, true);
	}

	public static File stateFile() {
		// Both loadState and saveState call this each time instead of caching the File.
		return ApplicationProductPlugin.getDefault().getStateLocation().append("state.xml").toFile();
	}

	@Override
	public void loadState(IWorkbenchWindow window) {
		// The flag keeps repeated loadState calls on the same instance from adding a second
		// listener, which would save twice at shutdown.
		if (!listening) {
			// Quit closes the workbench without closing the window first: save before the parts close.
			listening = true;
			PlatformUI.getWorkbench().addWorkbenchListener(new IWorkbenchListener() {
				@Override
				public boolean preShutdown(IWorkbench workbench, boolean forced) {
					saveState();
					// Returning true lets the shutdown go on; save failures are only logged inside
					// saveState.
					return true;
				}

				@Override
				public void postShutdown(IWorkbench workbench) {
				}
			});
		}
		// With no file yet, the layout keeps its zero bounds and false flags, and every switch
		// reads true.
		if (!stateFile().exists()) return;
		try (Reader reader = new FileReader(stateFile())) {
			IMemento m = XMLMemento.createReadRoot(reader);
			// getBoolean returns null for a missing key and unboxing it throws; the
			// RuntimeException catch below then ends the read, keeping the fields assigned before
			// it.
			layout.maximized = m.getBoolean("maximized");
			layout.minimized = m.getBoolean("minimized");
			layout.fullScreen = m.getBoolean("fullScreen");
			layout.hasIntro = m.getBoolean("hasIntro");
			layout.hasEmptyCompareEditor = m.getBoolean("hasEmptyCompareEditor");
			layout.hasEmptyCompareView = m.getBoolean("hasEmptyCompareView");
			layout.hasEmptyScriptEditor = m.getBoolean("hasEmptyScriptEditor");
			layout.setAppWindowBounds(rect(m.getChild("window")));
			layout.setCompareViewBounds(rect(m.getChild("compareView")));
			layout.setConsoleViewBounds(rect(m.getChild("consoleView")));
			// Only switches stored in the file are put, so a Pre the file lacks stays at its
			// default of true.
			for (Pre pre : Pre.values())
				if (m.getBoolean(pre.name()) != null) switches.put(pre, m.getBoolean(pre.name()));
		} catch (IOException | WorkbenchException | RuntimeException ex) {
			LOG.warn("Cannot read the saved state", ex);
		}
	}

	private static Rectangle rect(IMemento m) {
		// A missing child yields a zero rectangle, the same value the layout starts with; a child
		// lacking a coordinate fails on unboxing.
		return m == null ? new Rectangle(0, 0, 0, 0)
				: new Rectangle(m.getInteger("x"), m.getInteger("y"), m.getInteger("width"), m.getInteger("height"));
	}

	private static void put(IMemento parent, String key, Rectangle r) {
		IMemento m = parent.createChild(key);
		m.putInteger("x", r.x);
		m.putInteger("y", r.y);
		m.putInteger("width", r.width);
		m.putInteger("height", r.height);
	}

	/** @return the bounds of the part's folder in the window's part area, y and height scaled to the shell's client area */
	private static Rectangle partBounds(IWorkbenchPart part) {
		// The part's widget is reached through its PartSite model; a null part gives no control
		// and so the zero rectangle below.
		Control c = part == null ? null : (Control)((PartSite)part.getSite()).getModel().getWidget();
		// Climb to the enclosing tab folder, the stack that holds the part.
		while (c != null && !(c instanceof CTabFolder))
			c = c.getParent();
		if (c == null) return new Rectangle(0, 0, 0, 0);
		Control area = c;
		// area is the topmost control under the shell, the window's part area that the bounds are
		// mapped into.
		while (!(area.getParent() instanceof Shell))
			area = area.getParent();
		Rectangle r = c.getDisplay().map(c.getParent(), area, c.getBounds());
		// DWPerspective divides by the shell's client area: the height in proportion to the parts stacked with it
		int columnHeight = 0;
		// Sum the heights of the folder's siblings that start at the same x, the folder included.
		// For two stacked folders 300 pixels high in an 800-pixel client area, k is 800/600, so y
		// 300 becomes 400 and height 300 becomes 400.
		for (Control stacked : c.getParent().getChildren())
			if (stacked.getBounds().x == c.getBounds().x) columnHeight += stacked.getBounds().height;
		double k = (double)area.getShell().getClientArea().height / columnHeight;
		return new Rectangle(r.x, (int)Math.round(r.y * k), r.width, (int)Math.round(r.height * k));
	}

	@Override
	public void saveState() {
		IWorkbenchWindow window = UIUtil.getActiveWindow();
		// With no live window, the layout from the last load or save is written unchanged.
		if (window != null && !window.getShell().isDisposed()) {
			Shell shell = window.getShell();
			layout.maximized = shell.getMaximized();
			layout.minimized = shell.getMinimized();
			layout.fullScreen = shell.getFullScreen();
			// Bounds are taken only in the normal state, so a maximized, minimized or full-screen
			// window keeps the normal-size bounds recorded earlier.
			if (!layout.maximized && !layout.minimized && !layout.fullScreen) layout.setAppWindowBounds(shell.getBounds());
			layout.hasIntro = window.getWorkbench().getIntroManager().getIntro() != null;
			// A comparison with no name is an empty one; each flag is true when at least one such
			// part is open.
			layout.hasEmptyCompareEditor = UIUtil.getCompareEditors(window).stream().anyMatch(e -> e.getDoc().getName() == null);
			layout.hasEmptyCompareView = UIUtil.getCompareViews(window).stream().anyMatch(v -> v.getDoc() == null || v.getDoc().getName() == null);
			layout.hasEmptyScriptEditor = UIUtil.getScriptEditors(window).stream().anyMatch(ScriptEditor::isUntitled);
			// Only the first CompareView's folder is measured; with none, partBounds gets null and
			// yields a zero rectangle.
			layout.setCompareViewBounds(partBounds(UIUtil.getCompareViews(window).stream().findFirst().orElse(null)));
			IViewPart console = window.getActivePage() == null ? null : window.getActivePage().findView(IConsoleConstants.ID_CONSOLE_VIEW);
			layout.setConsoleViewBounds(partBounds(console));
		}
		// The keys match those loadState reads, and the switches are keyed by Pre.name().
		XMLMemento m = XMLMemento.createWriteRoot("state");
		m.putBoolean("maximized", layout.maximized);
		m.putBoolean("minimized", layout.minimized);
		m.putBoolean("fullScreen", layout.fullScreen);
		m.putBoolean("hasIntro", layout.hasIntro);
		m.putBoolean("hasEmptyCompareEditor", layout.hasEmptyCompareEditor);
		m.putBoolean("hasEmptyCompareView", layout.hasEmptyCompareView);
		m.putBoolean("hasEmptyScriptEditor", layout.hasEmptyScriptEditor);
		put(m, "window", layout.getAppWindowBounds());
		put(m, "compareView", layout.getCompareViewBounds());
		put(m, "consoleView", layout.getConsoleViewBounds());
		for (Pre pre : Pre.values())
			m.putBoolean(pre.name(), is(pre));
		// A write failure is only logged, and the doc and script saves below still run.
		try (Writer writer = new FileWriter(stateFile())) {
			m.save(writer);
		} catch (IOException ex) {
			LOG.error("Cannot save the state", ex);
		}
		App.instance().docBoss().save();
		App.instance().scriptBoss().save();
	}

	@Override
	public AppWindowLayout appWindowLayout() {
		return layout;
	}
}
