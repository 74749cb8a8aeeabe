/*
 * Holds AppLovin helpers that map SDK error codes to TkAdError values, build the SDK instance from
 * a params Bundle and read the zone id.
 */
package com.pririvan.tkmob.adsource.applovin;

import android.content.Context;
import android.os.Bundle;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.pririvan.tkmob.core.TkAdError;
import com.pririvan.tkmob.core.util.Preconditions;

public class AppLovinUtils {
    public static String NETWORK_NAME = "applovin";

    static TkAdError toErrorType(int errorCode) {
        // 204 maps to NO_FILL, -1001 and -1009 to NETWORK_ERROR, and any other code, 0 for
        // example, to INTERNAL_ERROR.
        if (errorCode == 204) {
            return TkAdError.NO_FILL;
        } else if (errorCode == -1001) {
            return TkAdError.NETWORK_ERROR;
        } else if (errorCode == -1009) {
            return TkAdError.NETWORK_ERROR;
        }
        return TkAdError.INTERNAL_ERROR;
    }

    private static boolean isTestEnabled(Bundle params) {
        return params != null && params.getBoolean("enable_test");
    }

    static AppLovinSdk createSdk(Bundle params, Context context) {

        String sdkKey = "";
        if (params != null) {
            // Whatever getString returns, including null when sdk_key is absent, is passed to the
            // check before the SDK is built.
            sdkKey = params.getString("sdk_key");
        }
        Preconditions.checkNotEmptyWithMessage(sdkKey, "AppLovin sdk key can not be empty");

        AppLovinSdkSettings sdkSettings = new AppLovinSdkSettings(context);
        // Verbose logging follows the enable_test flag, which is false when params is null or the
        // key is missing.
        sdkSettings.setVerboseLogging(isTestEnabled(params));
        return AppLovinSdk.getInstance(sdkKey, sdkSettings, context);
    }

    static String getZoneId(Bundle params) {
        if (params.containsKey("zone_id")) {
            return params.getString("zone_id");
        }
        return "";
    }


}
