/*
 * Fixed build constants for the release googlePlay flavor: debug flag, application id, version
 * name, server port and two boolean flags.
 */
package com.pririvan.totalk;

@SuppressWarnings("unused")
public final class AppBuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pririvan.totalk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googlePlay";
  public static final String VERSION_NAME = "2.20.45";
  public static final int SERVER_PORT = 443;
  public static final boolean FLAG_ENABLED = true;
  public static final boolean FLAG_DISABLED = false;
}
