/*
 * Static logging facade over android.util.Log that writes under one fixed tag. Every public level
 * method forwards to writeLog on one lazily created instance, passing the Android priority
 * constant and an optional Throwable whose stack trace is appended after a newline. The shared
 * static minLogLevel decides what gets through: it is loaded from AppConfig when the class
 * initializes, and setLogLevel can change it later for every caller.
 */
package com.pririvan.totalk.util;

import android.util.Log;

import com.pririvan.totalk.cfg.AppConfig;

/**
 * AppLog 用于输出应用程序日志，低于当前最小日志级别的日志会被忽略，
 * 超过 4000 字符的 debug / info 日志会分段输出。
 */
public class AppLog {

    /**
     * Only the DEBUG branch of writeLog reads this flag; verbose, info, warn and error output
     * ignore it.
     */
    private static final boolean ENABLED = true;
    private static final boolean TRACE_ENABLED = false;

    private static final String TAG = "tt";
    private static final boolean SAVE_TO_FILE = false;
    private static final boolean REMOTE_UPLOAD = false;

    /**
     * Read once from AppConfig when AppLog is first initialized, so AppConfig must be usable by
     * then; later config changes reach the logger only through setLogLevel.
     */
    private static int minLogLevel = AppConfig.getInstance().getAppLogLevel();

    /**
     * Initialization-on-demand holder: the JVM creates INSTANCE on the first public log call, and
     * class loading makes that one-time construction thread-safe.
     */
    private static class LoggerHolder {
        static final AppLog INSTANCE = new AppLog();
    }

    private void writeLog(int logLevel, String msg, Throwable errorStack) {
        // Android priorities rise as VERBOSE < DEBUG < INFO < WARN < ERROR; with minLogLevel at
        // Log.INFO, verbose and debug calls return here before any string is built.
        if (logLevel < minLogLevel) return;
        StringBuilder sb = new StringBuilder();
        sb.append(msg);

        if (errorStack != null) {
            sb.append('\n');
            sb.append(Log.getStackTraceString(errorStack));
        }

        switch (logLevel) {
            case Log.VERBOSE:
                Log.v(TAG, sb.toString());
                break;
            case Log.DEBUG:
                if (ENABLED) {
                    // For a 9000-character message the loop logs [0,4000) and [4000,8000), then
                    // [8000,9000) from the else branch, and stops at i=3 because 12000 is not
                    // below 9000. Exactly 4000 characters takes the single-call path.
                    if (sb.length() > 4000) {
                        for (int i = 0; 4000 * i < sb.length(); i++) {
                            int max = 4000 * (i + 1);
                            if (max < sb.length()) {
                                Log.d(TAG, sb.substring(4000 * i, max));
                            } else {
                                Log.d(TAG, sb.substring(4000 * i, sb.length()));
                            }
                        }
                    } else {
                        Log.d(TAG, sb.toString());
                    }
                }
                break;
            case Log.INFO:
                // Same chunking as the DEBUG branch, but without the ENABLED gate.
                if (sb.length() > 4000) {
                    for (int i = 0; 4000 * i < sb.length(); i++) {
                        int max = 4000 * (i + 1);
                        if (max < sb.length()) {
                            Log.i(TAG, sb.substring(4000 * i, max));
                        } else {
                            Log.i(TAG, sb.substring(4000 * i, sb.length()));
                        }
                    }
                } else {
                    Log.i(TAG, sb.toString());
                }
                break;
            case Log.WARN:
                Log.w(TAG, sb.toString());
                break;
            case Log.ERROR:
                Log.e(TAG, sb.toString());
                break;
            // Reached for priorities outside the five handled, such as Log.ASSERT, and only if
            // they pass the minLogLevel check; the message itself is dropped and only the number
            // is reported at warn level.
            default:
                Log.w(TAG, "unknown logLevel: " + logLevel);
        }
    }

    /**
     * Send a verbose message.
     */
    public static void verbose(String msg) {
        LoggerHolder.INSTANCE.writeLog(Log.VERBOSE, msg, null);
    }

    /**
     * Send a debug message.
     */
    public static void debug(String msg) {
        LoggerHolder.INSTANCE.writeLog(Log.DEBUG, msg, null);
    }

    /**
     * Send a debug message and log the exception.
     */
    public static void debug(String msg, Throwable tr) {
        LoggerHolder.INSTANCE.writeLog(Log.DEBUG, msg, tr);
    }

    /**
     * Send an info message.
     */
    public static void info(String msg) {
        LoggerHolder.INSTANCE.writeLog(Log.INFO, msg, null);
    }

    /**
     * Send a warn message.
     */
    public static void warn(String msg) {
        LoggerHolder.INSTANCE.writeLog(Log.WARN, msg, null);
    }

    /**
     * Send a warn message and log the exception.
     */
    public static void warn(String msg, Throwable tr) {
        LoggerHolder.INSTANCE.writeLog(Log.WARN, msg, tr);
    }

    /**
     * Send an error message.
     */
    public static void error(String msg) {
        LoggerHolder.INSTANCE.writeLog(Log.ERROR, msg, null);
    }

    /**
     * Send an error message and log the exception.
     */
    public static void error(String msg, Throwable tr) {
        LoggerHolder.INSTANCE.writeLog(Log.ERROR, msg, tr);
    }

    public static int getLogLevel() {
        return minLogLevel;
    }

    /**
     * Takes effect on the next call, since writeLog reads the static field each time; no range
     * check is done, so a value above Log.ERROR silences all output.
     */
    public static void setLogLevel(int logLevel) {
        minLogLevel = logLevel;
    }

}
