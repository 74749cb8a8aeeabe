/*
 * Thin wrapper over android.util.Log that tags every message "tkmob" and drops messages below a
 * minimum level, which setLevel can change at runtime. Log's priorities rise from DEBUG to INFO,
 * WARN and ERROR, so the default WARN threshold lets only warn and error through.
 */
package com.pririvan.tkmob.core.util;

import android.util.Log;

public class Logger {

    private static final String TAG = "tkmob";
    private static int minLevel = Log.WARN;

    public static void debug(String message) {
        log(Log.DEBUG, message);
    }

    public static void error(String message) {
        log(Log.ERROR, message);
    }

    public static void info(String message) {
        log(Log.INFO, message);
    }

    private static void log(int level, String message) {
        // With the default WARN (5), a debug message (3) returns here.
        if (level < minLevel) {
            return;
        }
        switch (level) {
            case Log.ERROR: {
                Log.e(TAG, message);
                break;
            }
            case Log.DEBUG: {
                Log.d(TAG, message);
                break;
            }
            case Log.INFO: {
                Log.i(TAG, message);
                break;
            }
            case Log.WARN: {
                Log.w(TAG, message);
                break;
            }
        }
    }

    public static void warn(String message) {
        log(Log.WARN, message);
    }

    public static void setLevel(int level) {
        minLevel = level;
    }

}
