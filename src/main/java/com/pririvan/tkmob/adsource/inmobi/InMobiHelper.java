/*
 * Static helpers that read InMobi settings from a server-parameter Bundle, start the InMobi SDK
 * and map its request status codes to TkAdError values. initialize reads the account id and test
 * flag through the getters below. It passes the shared extras object to InMobiSdk.init and runs
 * that setup once per process, guarded by the static initialized flag.
 */
package com.pririvan.tkmob.adsource.inmobi;

import android.content.Context;
import android.os.Bundle;

import com.pririvan.tkmob.core.TkAdError;
import com.pririvan.tkmob.core.util.Logger;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.sdk.InMobiSdk;

import org.json.JSONObject;

class InMobiHelper {
    static String sourceName = "inmob";
    private static Boolean initialized = false;
    private static JSONObject extras = new JSONObject();

    /**
     * Network failures map to NETWORK_ERROR, request-state problems to INVALID_REQUEST and NO_FILL
     * to NO_FILL. Any code not listed falls through to INTERNAL_ERROR.
     */
    static TkAdError mapStatusCode(InMobiAdRequestStatus.StatusCode code) {
        switch (code) {
            case NETWORK_UNREACHABLE:
            case REQUEST_TIMED_OUT:
                return TkAdError.NETWORK_ERROR;
            case INTERNAL_ERROR:
                return TkAdError.INTERNAL_ERROR;
            case AD_ACTIVE:
            case MISSING_REQUIRED_DEPENDENCIES:
            case REQUEST_INVALID:
            case REQUEST_PENDING:
            case EARLY_REFRESH_REQUEST:
                return TkAdError.INVALID_REQUEST;
            case NO_FILL:
                return TkAdError.NO_FILL;
            default:
                return TkAdError.INTERNAL_ERROR;
        }
    }

    static JSONObject getExtras() {
        return extras;
    }

    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * A null context or Bundle only logs a warning. Once initialized is true, later calls with
     * other parameters neither re-run init nor change the log level.
     */
    static void initialize(Context context, Bundle serverParameters) {
        if (context != null && serverParameters != null) {
            if (!initialized) {
                InMobiSdk.init(context, getAccountId(serverParameters), getExtras());
                InMobiSdk.setLogLevel(isTestEnabled(serverParameters) ? InMobiSdk.LogLevel.DEBUG : InMobiSdk.LogLevel.ERROR);
                initialized = true;
            }

        } else {
            Logger.warn("initializeInMobi, context: " + context + " params: " + serverParameters);
        }
    }

    static String getAccountId(Bundle serverParameters) {
        // Returns an empty string, not null, when account_id is absent.
        return serverParameters.containsKey("account_id") ? serverParameters.getString("account_id") : "";
    }

    static boolean isTestEnabled(Bundle serverParameters) {
        // False for a null Bundle or a missing key, because Bundle.getBoolean defaults to false.
        return serverParameters != null && serverParameters.getBoolean("enable_test");
    }

    static long getPlacementId(Bundle serverParameters) {
        // Bundle.getLong yields 0 when placement_id is absent or is not stored as a long.
        return serverParameters.getLong("placement_id");
    }
}
