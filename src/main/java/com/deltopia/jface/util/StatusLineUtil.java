package com.deltopia.jface.util;

import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.swt.widgets.Display;

public final class StatusLineUtil
{
  private static final int TIMEOUT = 15000;
  private static final Map<IStatusLineManager, String> shown = new WeakHashMap<>();

  /** Shows message in the status line and clears it after a while unless another one replaced it. */
  public static void setTimedMessage(final IStatusLineManager manager, final String message)
  {
    manager.setMessage(message);
    shown.put(manager, message);
    Display.getCurrent().timerExec(TIMEOUT, () -> {
      if (message.equals(shown.get(manager)))
      {
        shown.remove(manager);
        manager.setMessage(null);
      }
    });
  }

  private StatusLineUtil()
  {
  }
}
