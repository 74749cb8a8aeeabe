/*
 * Sends SDK log messages to AdLogger, switched on and off by one static flag. Each method swallows
 * any exception, so logging never throws back into its caller.
 */
package com.briletix.adfalcon.android.sdk.util;

import com.briletix.adfalcon.android.sdk.AdLogger;

public class DebugLog {

	/**
	 * This global switch is read by every method and is not synchronized. Setting it to false
	 * silences all output, stack traces included.
	 */
	public static boolean enabled = true;

	/**
	 * Logs the exception's message, which may be null, through logInfo, then prints the stack
	 * trace. Both steps are skipped while logging is disabled.
	 */
	public static void logException(Exception e) {
		try {
			if (enabled) {
				logInfo(e.getMessage());
				e.printStackTrace();
			}
		} catch (Exception ex) {
		}
	}

	public static void logDebug(String value) {
		try {
			if (enabled) {
				AdLogger.debug(value);
			}
		} catch (Exception ex) {
		}
	}

	public static void logInfo(String value) {
		try {
			if (enabled) {
				AdLogger.error(value);
			}
		} catch (Exception ex) {
		}
	}

	public static void logWarning(String value) {
		try {
			if (enabled) {
				AdLogger.info(value);
			}
		} catch (Exception ex) {
		}
	}

	public static void logError(String value) {
		try {
			if (enabled) {
				AdLogger.warn(value);
			}
		} catch (Exception ex) {
		}
	}

	public static void logVerbose(String value) {
		try {
			if (enabled) {
				AdLogger.verbose(value);
			}
		} catch (Exception ex) {
		}
	}
}
