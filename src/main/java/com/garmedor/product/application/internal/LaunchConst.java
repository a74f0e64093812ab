/*
 * Shared values of the localhost launch protocol used by LaunchAdvisor, LaunchRequestListener and
 * LaunchRequestProcessor: the port file name, the handshake lines, the argument separator, the
 * control messages, and the port range 7777 to 7786 that the listener tries.
 */
package com.garmedor.product.application.internal;

public final class LaunchConst
{
  public static final String APP_FILE_NAME = ".GarmeDor";
  public static final String LOCAL_HOST = "localhost";
  public static final String PATH_SEPARATOR = ":;:";
  public static final String DONE = "done";
  public static final String HANDSHAKE_REQUEST = "Hi, GarmeDor, how are you doing?";
  public static final String HANDSHAKE_RESPONSE = "Doing well, thank you.";
  static final String ACTIVATE_APP_ON_FRONT = "ACTIVATE_APP_ON_FRONT";
  public static final String OPEN_NEW_DIFF_WINDOW = "OPEN_NEW_DIFF_WINDOW";
  public static final String ARG_WAIT = "-wait";

  public static final int INVALID_PORT = -1;
  public static final int STARTING_PORT = 7777;
  public static final int BIND_TO_PORT_ATTEMPT_COUNT = 10;

  private LaunchConst()
  {
  }
}
