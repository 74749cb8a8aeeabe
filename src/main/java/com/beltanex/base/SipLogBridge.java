/*
 * Forwards SIP core log output to the SDK logger, turning core level numbers into android.util.Log
 * priorities and choosing between reported and SIP-only logging.
 */
package com.beltanex.base;

import android.util.Log;

import com.beltanex.core.FYSipLogHandler;
import com.beltanex.sdk.LogConfig;
import com.beltanex.sdk.Logger;

class SipLogBridge implements FYSipLogHandler {
    SipLogBridge() {
    }

    /**
     * Maps 1 and 2 to DEBUG, 8 to WARN, 16 to ERROR, 32 to ASSERT, and any other level, such as 4,
     * to INFO.
     */
    private int toSdkLevel(int level) {
        if (level == 1 || level == 2) {
            return Log.DEBUG;
        }
        if (level == 32) {
            return Log.ASSERT;
        }
        if (level == 16) {
            return Log.ERROR;
        }
        if (level != 8) {
            return Log.INFO;
        }
        return Log.WARN;
    }

    /**
     * Levels at or above LogConfig.limit are reported. Lower levels only go to logSip, with 16 and
     * 32 both at 6.
     */
    private void logToSdk(int level, String msg) {
        if (level >= LogConfig.limit) {
            Logger.reportLog(toSdkLevel(level), msg);
        } else if (level == 4) {
            Logger.logSip(Log.INFO, msg);
        } else if (level == 8) {
            Logger.logSip(Log.WARN, msg);
        } else if (!(level == 16 || level == 32)) {
            Logger.logSip(Log.DEBUG, msg);
        } else {
            Logger.logSip(Log.ERROR, msg);
        }
    }

    @Override
    public void log(String domain, int level, String tag, String log, Throwable tr) {
        String line = tag + " " + log;
        // A line over 512 characters is split at newlines and each piece is logged on its own at
        // the same level; a piece without newlines is still passed whole. The domain and throwable
        // are not used.
        if (line.length() > 512) {
            for (String singleLine : line.split("\n")) {
                logToSdk(level, singleLine);
            }
            return;
        }
        logToSdk(level, line);
    }
}
