/*
 * Holds the localized user interface strings for the workbench menus, the window title and the
 * about dialog as public static fields. The Eclipse NLS mechanism fills them once, when the class
 * first loads, by matching each field name to a key in the message bundle named after this class.
 */
package com.garmedor.product.application.internal;

import com.deltopia.ClassUtil;

import java.util.ResourceBundle;

import org.eclipse.osgi.util.NLS;

@SuppressWarnings("javadoc")
public class ApplicationMessages extends NLS {
  private static final String CLASS_NAME = ApplicationMessages.class.getName();
  private static final String BUNDLE_NAME = ClassUtil.getPackageName(ApplicationMessages.class)
      + "." + "ConstructedApplicationMessages";
  /**
   * getBundle throws MissingResourceException when the ConstructedApplicationMessages bundle
   * cannot be found, which makes initialization of this class fail.
   */
  private static ResourceBundle resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME);

  public static String Workbench_edit;
  public static String Workbench_file;
  public static String Workbench_navigate;
  public static String Workbench_help;
  public static String Workbench_shortcuts;
  public static String Workbench_window;
  public static String WorkbenchWindow_shellTitle;
  public static String AboutAction_company;
  public static String AboutAction_licensedTo;
  public static String AboutAction_licenseKey;
  public static String AboutAction_email;
  public static String AboutAction_remainingDays;
  public static String AboutAction_copyToClipboard;
  public static String AboutAction_productInfo;

  static {
    // Static initializers run in textual order, so CLASS_NAME is already set here.
    NLS.initializeMessages(CLASS_NAME, ApplicationMessages.class);
  }

  /**
   * Private because the class only holds static message fields.
   */
  private ApplicationMessages() {
  }
}
