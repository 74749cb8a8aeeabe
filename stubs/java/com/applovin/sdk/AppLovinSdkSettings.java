// Stand-in for AppLovin's AppLovinSdkSettings.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdkSettings {
    private boolean verboseLogging;

    public AppLovinSdkSettings(Context context) {
    }

    /**
     * Only kept; nothing here logs.
     */
    public void setVerboseLogging(boolean verbose) {
        verboseLogging = verbose;
    }
}
