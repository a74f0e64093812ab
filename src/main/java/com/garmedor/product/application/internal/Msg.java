/*
 * Localized message strings. The static block has NLS fill each public static String field from
 * the bundle named after this class. It then loads a second ResourceBundle, named "Constructed"
 * plus the class name in the same package, for keys built at runtime, which constructedKeyBundle
 * returns.
 */
package com.garmedor.product.application.internal;

import com.deltopia.ClassUtil;

import java.util.ResourceBundle;

import org.eclipse.osgi.util.NLS;

public class Msg extends NLS
{
  // The bundle that contains message keys retrieved dynamically from
  // application fields, etc. Use Msg#constructedKeyBundle to access the bundle.
  private static ResourceBundle constructedKeys;

  public static String ExceptionHandler_generalError;

  public static String WorkbenchWindow_shellTitle;
  public static String Workbench_edit;
  public static String Workbench_file;
  public static String Workbench_help;
  public static String Workbench_navigate;
  public static String Workbench_shortcuts;
  public static String Workbench_window;

  public static String HelpAction_search;

  static
  {
    final Class<?> clazz = Msg.class;

    NLS.initializeMessages(clazz.getName(), clazz);
    String bundleName = ClassUtil.getPackageName(clazz) + ".Constructed" + ClassUtil.getSimpleName(clazz);
    constructedKeys = ResourceBundle.getBundle(bundleName);
  }

  public static ResourceBundle constructedKeyBundle()
  {
    return constructedKeys;
  }

  private Msg()
  {
  }
}
