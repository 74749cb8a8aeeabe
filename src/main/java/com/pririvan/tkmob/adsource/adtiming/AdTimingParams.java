/*
 * Reads the app key and unit id from an ad-source Bundle, returning an empty string when the
 * bundle is null or lacks the key.
 */
package com.pririvan.tkmob.adsource.adtiming;

import android.os.Bundle;

public class AdTimingParams {
    public static String NETWORK_NAME = "adtiming";


    static String getAppKey(Bundle params) {
        if (params != null && params.containsKey("app_key")) {
            return params.getString("app_key");
        }
        return "";
    }

    static String getUnitId(Bundle params) {
        if (params != null && params.containsKey("unitId")) {
            return params.getString("unitId");
        }
        return "";
    }
}
