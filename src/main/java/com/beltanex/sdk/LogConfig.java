/*
 * Holds two mutable static settings: a log priority and a limit.
 */
package com.beltanex.sdk;

public class LogConfig {

    public static int level = android.util.Log.DEBUG;
    public static int limit = 8;
}
