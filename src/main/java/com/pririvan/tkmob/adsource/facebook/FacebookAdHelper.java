/*
 * Translates Audience Network load errors into the SDK's own TkAdError values. It also reads the
 * test flag and the placement id out of the server parameter Bundle that the adapters receive.
 */
package com.pririvan.tkmob.adsource.facebook;

import android.os.Bundle;

import com.facebook.ads.AdError;
import com.pririvan.tkmob.core.TkAdError;

public class FacebookAdHelper {

    public static String platformName = "facebook";

    /**
     * Matches on the numeric error code alone, and any code not listed here becomes
     * INTERNAL_ERROR.
     */
    static TkAdError toAdErrorCode(AdError error) {
        switch (error.getErrorCode()) {
            case AdError.NETWORK_ERROR_CODE:
                return TkAdError.NETWORK_ERROR;
            case AdError.SERVER_ERROR_CODE:
                return TkAdError.SERVER_ERROR;
            case AdError.NO_FILL_ERROR_CODE:
                return TkAdError.NO_FILL;
            case 1002:
                return TkAdError.TOO_FREQUENT;
            default:
                return TkAdError.INTERNAL_ERROR;
        }
    }

    /**
     * A null Bundle and a missing key both read as false.
     */
    static boolean isTestMode(Bundle serverParameters) {
        return serverParameters != null && serverParameters.getBoolean("enable_test");
    }

    /**
     * Returns an empty string when the Bundle is null or lacks the key.
     */
    static String getPlacementId(Bundle serverParameters) {
        if (serverParameters != null && serverParameters.containsKey("placement_id")) {
            return serverParameters.getString("placement_id");
        } else {
            return "";
        }
    }
}
