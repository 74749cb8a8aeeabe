/*
 * Static logging helpers that write to android.util.Log under one fixed tag, one method per log
 * level. Each method skips null messages and catches any exception, so logging never throws to the
 * caller. Only error prints the stack trace of such an exception.
 */
package com.briletix.adfalcon.android.sdk;

import android.util.Log;

public class AdLogger {

    private static String TAG = "AdFalconSDK";

    public static void debug(String message) {
	try {
	    // A null message ends the call with nothing logged.
	    if (message == null) {
		return;
	    }
	    Log.d(TAG, message);
	} catch (Exception e) {
	}
    }

    public static void error(String message) {
	try {
	    if (message == null) {
		return;
	    }
	    Log.e(TAG, message);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public static void info(String message) {
	try {
	    if (message == null) {
		return;
	    }
	    Log.i(TAG, message);
	} catch (Exception e) {
	}
    }

    public static void verbose(String message) {
	try {
	    if (message == null) {
		return;
	    }
	    Log.v(TAG, message);
	} catch (Exception e) {
	}
    }

    public static void warn(String message) {
	try {
	    if (message == null) {
		return;
	    }
	    Log.w(TAG, message);
	} catch (Exception e) {
	}
    }

}
