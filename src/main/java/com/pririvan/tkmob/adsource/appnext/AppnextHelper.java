/*
 * Reads the Appnext unit id from an ad config bundle, returning an empty string when the bundle or
 * key is absent.
 */
package com.pririvan.tkmob.adsource.appnext;

import android.os.Bundle;

public class AppnextHelper {
    public static String NETWORK_NAME = "appnext";

    static String getUnitId(Bundle config) {
        if (config != null && config.containsKey("unitId")) {
            return config.getString("unitId");
        }
        return "";
    }
}
