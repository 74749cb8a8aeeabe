/*
 * Wraps android.util.Log in level methods that all funnel into writeLog. writeLog falls back to
 * the "tt" tag when none is given, appends any throwable's stack trace to the message, and calls
 * the matching Log method. Constant flags gate the levels: ENABLE_ERROR covers error and warn, and
 * ENABLE_DEBUG covers info and debug. The verbose methods reach writeLog without checking any
 * flag.
 */
package com.pririvan.totalk.util;

import android.util.Log;

public class Logger {
    public static final String DEFAULT_TAG = "tt";

    /**
     * These are compile-time constants, so setting one to false turns its gated methods into
     * immediate returns.
     */
    private static final boolean ENABLE_ERROR = true;
    private static final boolean ENABLE_DEBUG = true;
    private static final boolean ENABLE_VERBOSE = false;
    private static final boolean ENABLE_TRACE = false;
    private static final boolean ENABLE_DUMP = false;

    public static void error(String tag, String msg, Throwable error) {
        if (!ENABLE_ERROR) {
            return;
        }

        writeLog(Log.ERROR, tag, msg, error);
    }

    public static void error(String msg, Throwable error) {
        if (!ENABLE_ERROR) {
            return;
        }

        writeLog(Log.ERROR, null, msg, error);
    }

    public static void error(String msg) {
        if (!ENABLE_ERROR) {
            return;
        }

        writeLog(Log.ERROR, null, msg, null);
    }

    public static void warn(String tag, String msg, Throwable error) {
        // Warnings check ENABLE_ERROR, so turning error logging off also silences warn.
        if (!ENABLE_ERROR) {
            return;
        }

        writeLog(Log.WARN, tag, msg, error);
    }

    public static void warn(String msg, Throwable error) {
        if (!ENABLE_ERROR) {
            return;
        }

        writeLog(Log.WARN, null, msg, error);
    }

    public static void warn(String msg) {
        if (!ENABLE_ERROR) {
            return;
        }

        writeLog(Log.WARN, null, msg, null);
    }


	public static void info(String tag, String msg, Throwable error) {
		// Info shares ENABLE_DEBUG with debug; turning that flag off silences both levels.
		if(!ENABLE_DEBUG) {
			return;
		}
		writeLog(Log.INFO, tag, msg, error);
	}

    public static void info(String msg, Throwable error) {
        if (!ENABLE_DEBUG) {
            return;
        }

        writeLog(Log.INFO, null, msg, error);
    }

    public static void info(String msg) {
        if (!ENABLE_DEBUG) {
            return;
        }

        writeLog(Log.INFO, null, msg, null);
    }


    public static void debug(String tag, String msg, Throwable error) {
        if (!ENABLE_DEBUG) {
            return;
        }

        writeLog(Log.DEBUG, tag, msg, error);
    }

    public static void debug(String msg, Throwable error) {
        if (!ENABLE_DEBUG) {
            return;
        }

        writeLog(Log.DEBUG, null, msg, error);
    }

    public static void debug(String tag, String msg) {
        if (!ENABLE_DEBUG) {
            return;
        }

        writeLog(Log.DEBUG, tag, msg, null);
    }

    public static void debug(String msg) {
        if (!ENABLE_DEBUG) {
            return;
        }

        writeLog(Log.DEBUG, null, msg, null);
    }

    public static void verbose(String tag, String msg, Throwable error) {
        // No flag guards verbose output, so these calls always reach Log.v.
        writeLog(Log.VERBOSE, tag, msg, error);
    }

    public static void verbose(String tag, String msg) {
        writeLog(Log.VERBOSE, tag, msg, null);
    }

    public static void verbose(String msg) {
        writeLog(Log.VERBOSE, null, msg, null);
    }

    private static void writeLog(int level, String tag, String msg, Throwable t) {
        // fall back to the default tag
        if (tag == null) {
            tag = DEFAULT_TAG;
        }

        // build log message with optional stack trace
        StringBuilder buffer = new StringBuilder();
        // StringBuilder appends a null msg as the text "null".
        buffer.append(msg);
        if (t != null) {
            buffer.append('\n');
            // The trace goes on its own line after the message, so both appear in one log entry.
            buffer.append(Log.getStackTraceString(t));
        }

        // output logs based on levels
        switch (level) {
        case Log.ERROR:
            Log.e(tag, buffer.toString());
            break;

        case Log.WARN:
            Log.w(tag, buffer.toString());
            break;

        case Log.INFO:
            Log.i(tag, buffer.toString());
            break;

        case Log.DEBUG:
            Log.d(tag, buffer.toString());
            break;

        case Log.VERBOSE:
            Log.v(tag, buffer.toString());
            break;

        // Only the five levels above are passed in by this class; any other level is dropped
        // without output.
        default: // ignored
            break;
        }
    }
}
