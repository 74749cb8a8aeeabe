// Stand-in for Meta Audience Network's AdSettings (test and debug switches; nothing changes here).
package com.facebook.ads;

import android.content.Context;

public class AdSettings {
    public enum TestAdType { DEFAULT, IMG_16_9_APP_INSTALL, IMG_16_9_LINK, VIDEO_HD_16_9_46S_APP_INSTALL }

    private static boolean debugBuild;
    private static TestAdType testAdType = TestAdType.DEFAULT;

    public static void turnOnSDKDebugger(Context context) {
    }

    public static void setDebugBuild(boolean debug) {
        debugBuild = debug;
    }

    public static void setTestAdType(TestAdType type) {
        testAdType = type;
    }
}
