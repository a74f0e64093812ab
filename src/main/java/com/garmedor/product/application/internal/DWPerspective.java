/*
 * Builds the starting page layout by placing a compare folder and a console folder around the
 * editor area. When no more than one workbench window is open, createInitialLayout first has the
 * state manager load saved state. If that state holds non-empty window bounds, loadWindowState
 * restores the shell bounds, and calculatePositionAndRatio turns each saved view rectangle into a
 * layout relation and ratio measured against the shell's client area. Single-element arrays carry
 * these results, and they keep the defaults (compare folder above at 0.4, console below at 0.75)
 * when no saved value applies.
 */
package com.garmedor.product.application.internal;

import com.garmedor.App;
import com.garmedor.interfaces.IStateBoss;
import com.garmedor.ui.AppWindowLayout;
import com.garmedor.ui.UIUtil;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.internal.StartupThreading;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DWPerspective implements IPerspectiveFactory
{
  public static final String ID = ApplicationProductPlugin.getPluginId() + ".garmeDorPerspective";

  private static final Logger LOG = LoggerFactory.getLogger(DWPerspective.class);

  /**
   * In IPageLayout the upper or left part of a split gets the ratio, so TOP with 0.4 gives the
   * compare folder 40% of the editor area's space.
   */
  private static final float DEF_COMPARE_VIEW_RATIO = 0.4f;
  /**
   * With BOTTOM the editor area keeps 75% and the console gets the remaining 25%.
   */
  private static final float DEF_CONSOLE_VIEW_RATIO = 0.75f;

  public DWPerspective()
  {
  }

  @Override
  public void createInitialLayout(final IPageLayout layout)
  {
    final String editorArea = layout.getEditorArea();
    IStateBoss stateBoss = App.instance().stateBoss();
    final WorkbenchWindow workbenchWindow = (WorkbenchWindow) UIUtil.getActiveWindow();

    // The saved state is loaded only when there is no more than one workbench window.
    boolean multipleWindows = (PlatformUI.getWorkbench().getWorkbenchWindowCount() > 1);
    if (!multipleWindows)
    {
      stateBoss.loadState(workbenchWindow);
    }

    AppWindowLayout appWindowLayout = stateBoss.appWindowLayout();
    // Single-element arrays let calculatePositionAndRatio overwrite the relation and ratio in
    // place while the defaults stay in effect otherwise.
    int[] cmpViewRelation = { IPageLayout.TOP };
    float[] cmpViewRatio = { DEF_COMPARE_VIEW_RATIO };
    int[] cnsViewRelation = { IPageLayout.BOTTOM };
    float[] cnsViewRatio = { DEF_CONSOLE_VIEW_RATIO };

    Rectangle rcWnd = appWindowLayout.getAppWindowBounds();

    // An empty rectangle (zero width or height) means no saved window layout, so both folders use
    // the defaults.
    if (!rcWnd.isEmpty())
    {
      // Restores the shell bounds, and the client area read next is the reference for the saved
      // view rectangles.
      loadWindowState(appWindowLayout);

      LOG.info("rcWnd=" + rcWnd);

      Rectangle rcClient = workbenchWindow.getShell().getClientArea();

      LOG.info("rcClient=" + rcClient);

      Rectangle rcCmpView = appWindowLayout.getCompareViewBounds();

      if (!rcCmpView.isEmpty())
      {
        LOG.info("COMPARE_VIEW bounds=" + rcCmpView);

        // A compare view that filled the whole client area gives no split to derive, so the
        // defaults are kept.
        if (!rcCmpView.equals(rcClient))
          calculatePositionAndRatio(rcCmpView, rcClient, cmpViewRelation, cmpViewRatio);

        LOG.info("ratioCmpView=" + cmpViewRatio[0] + "   posCompView=" + cmpViewRelation[0]);
      }

      Rectangle rcConView = appWindowLayout.getConsoleViewBounds();

      if (!rcConView.isEmpty())
      {
        LOG.info("CONSOLE_VIEW bounds=" + rcConView);

        calculatePositionAndRatio(rcConView, rcClient, cnsViewRelation, cnsViewRatio);

        LOG.info("ratioConView=" + cnsViewRatio[0] + "   posConView=" + cnsViewRelation[0]);
      }
    }

    // The ":*" placeholder lets instances of the compare view with any secondary ID open in this
    // folder.
    layout.createPlaceholderFolder(UIUtil.COMPARE_VIEW_ID, cmpViewRelation[0], cmpViewRatio[0], editorArea).addPlaceholder(UIUtil.COMPARE_VIEW_ID + ":*");
    layout.createPlaceholderFolder(IConsoleConstants.ID_CONSOLE_VIEW, cnsViewRelation[0], cnsViewRatio[0], editorArea);

  }

  /**
   * Picks the side from the view's origin and shape. Take a client of 1000x800: a 1000x320 view at
   * (0,0) gives TOP with 320/800 = 0.4, a 1000x200 view at (0,600) gives BOTTOM with 1 - 200/800 =
   * 0.75, and a 300x750 view at (700,50) gives RIGHT with 1 - 300/1000 = 0.7. An origin with no
   * positive coordinate that is not (0,0) matches no branch and leaves the passed-in values.
   */
  private void calculatePositionAndRatio(Rectangle rcView, Rectangle rcClient, int[] position, float[] ratio)
  {
    float viewWidth = rcView.width;
    float viewHeight = rcView.height;
    int clientWidth = rcClient.width;
    int clientHeight = rcClient.height;

    // True for a view wider than it is tall, which leads to a TOP or BOTTOM split.
    final boolean verticalOrientation = (rcView.width > rcView.height);

    // view starts at the top-left corner of the client area
    if ((rcView.x == 0) && (rcView.y == 0))
    {
      position[0] = verticalOrientation ? IPageLayout.TOP : IPageLayout.LEFT;
      ratio[0] = verticalOrientation ? (viewHeight / clientHeight) : (viewWidth / clientWidth);
    }
    // view is offset both horizontally and vertically
    else if ((rcView.x > 0) && (rcView.y > 0))
    {
      position[0] = IPageLayout.RIGHT;
      // With both coordinates offset the view is always put on the right, whatever its shape.
      ratio[0] = 1.0f - viewWidth / rcClient.width;
    }
    // view is offset either horizontally or vertically
    else if ((rcView.x > 0) || (rcView.y > 0))
    {
      position[0] = verticalOrientation ? IPageLayout.BOTTOM : IPageLayout.RIGHT;
      ratio[0] = verticalOrientation ? 1.0f - viewHeight / clientHeight : 1.0f - viewWidth / clientWidth;
    }
  }

  /**
   * Sets the active shell to the saved window rectangle.
   */
  public void loadWindowState(AppWindowLayout appLayout)
  {
    StartupThreading.runWithoutExceptions(new StartupThreading.StartupRunnable()
    {
      @Override
      public void runWithException() throws Throwable
      {
        IWorkbenchWindow workbenchWindow = UIUtil.getActiveWindow();
        Display display = workbenchWindow.getShell().getDisplay();
        Rectangle screenRect = display.getBounds();

        Rectangle rc = appLayout.getAppWindowBounds();

        // Move the window back onto the display if it lies outside of it
        if (!rc.intersects(screenRect))
        {
          Rectangle clientRect = display.getClientArea();
          // Only the origin moves, to the top-left of the display's client area, while the saved
          // width and height are kept.
          rc.x = clientRect.x;
          rc.y = clientRect.y;
        }
        workbenchWindow.getShell().setBounds(rc);
      }
    });
  }
}
