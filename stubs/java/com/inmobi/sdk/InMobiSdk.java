// Stand-in for InMobi's InMobiSdk (7.x): initialisation of the stand-in network.
package com.inmobi.sdk;

import android.content.Context;

import org.json.JSONObject;

public class InMobiSdk {
    public enum LogLevel { NONE, ERROR, DEBUG }

    private static boolean initialized;
    private static LogLevel logLevel = LogLevel.NONE;

    /**
     * Any account id and consent count as initialised here; the real SDK checks the id.
     */
    public static void init(Context context, String accountId, JSONObject consent) {
        initialized = true;
    }

    public static boolean isSDKInitialized() {
        return initialized;
    }

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }
}
