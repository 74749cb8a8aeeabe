/*
 * Shared Mintegral utilities used by the banner and reward adapters. Both adapters call initSdk
 * and then getUnitIdParts on each load, and initSdk reads the app id and key through this class's
 * getters. The SDK is set up only when its load status is not yet complete.
 */
package com.pririvan.tkmob.adsource.mintegral;

import com.pririvan.tkmob.core.TkAdError;
import com.pririvan.tkmob.core.util.Logger;

import android.content.Context;
import android.os.Bundle;

import com.mbridge.msdk.MBridgeSDK;
import com.mbridge.msdk.out.MBridgeSDKFactory;

import java.util.Map;

/**
 * Shared Mintegral setup: SDK init, reading app and unit ids from the server Bundle, and mapping
 * SDK error strings to TkAdError.
 */
public class MintegralHelper {
    /**
     * Passed as the source name in every callback that both adapters send.
     */
    public static String sourceName = "mintegral";

    /**
     * If either argument is null, this logs the values and returns without touching the SDK.
     */
    static void initSdk(final Context ctx, final Bundle params) {
        if (params == null || ctx == null) {
            Logger.error("Mintegral, init sdk context: " + ctx + " params: " + params);
            return;
        }

        // initialization Mintegral SDK
        final MBridgeSDK sdk = MBridgeSDKFactory.getMBridgeSDK();
        // Any status other than COMPLETED starts init, so a load that arrives while an earlier
        // init is still running calls init again. Once the status is COMPLETED, later loads skip
        // this step.
        if (sdk.getStatus() != MBridgeSDK.PLUGIN_LOAD_STATUS.COMPLETED) {
            final String appId = getAppId(params);
            final String appKey = getAppKey(params);
            Logger.debug("Mintegral, sdk status: " + sdk.getStatus() + ", init");
            final Map<String, String> map = sdk.getMBConfigurationMap(appId, appKey);
            sdk.init(map, ctx);
        }
    }

    /**
     * A missing key gives the empty string. A key with a null or non-String value gives null,
     * because getString returns null in that case.
     */
    static String getAppId(final Bundle params) {
        String appId = "";
        if (params != null && params.containsKey("app_id")) {
            appId = params.getString("app_id");
        }
        return appId;
    }

    /**
     * Follows the same rules as getAppId, for the "app_key" entry.
     */
    static String getAppKey(final Bundle params) {
        String appKey = "";
        if (params != null && params.containsKey("app_key")) {
            appKey = params.getString("app_key");
        }
        return appKey;
    }

    /**
     * Splits the "unitId" parameter at '_'. Returns null if the parameter is missing.
     */
    static String[] getUnitIdParts(final Bundle params) {
        if (params == null || !params.containsKey("unitId")) {
            return null;
        }

        final String unitId = params.getString("unitId");
        // A key that is present but holds a null or non-String value also yields null.
        if (unitId == null) {
            return null;
        }

        // split drops trailing empty strings. So "123_456" gives two parts, "123" or "123_" gives
        // one part and fails both callers' length check, and "1_2_3" gives three parts, of which
        // callers use the first two.
        return unitId.split("_");
    }

    /**
     * Matching is exact and case-sensitive. A null or unlisted string falls through to
     * INTERNAL_ERROR, a timeout maps to NETWORK_ERROR, an empty return maps to NO_FILL, and each
     * app, unit or sign code maps to INVALID_REQUEST.
     */
    static TkAdError mapErrorCode(String mintegralErrorCode) {
        if ("EXCEPTION_RETURN_EMPTY".equals(mintegralErrorCode)) {
            return TkAdError.NO_FILL;
        } else if ("EXCEPTION_TIMEOUT".equals(mintegralErrorCode)) {
            return TkAdError.NETWORK_ERROR;
        } else if ("EXCEPTION_SIGN_ERROR".equals(mintegralErrorCode)) {
            return TkAdError.INVALID_REQUEST;
        } else if ("EXCEPTION_UNIT_NOT_FOUND".equals(mintegralErrorCode)) {
            return TkAdError.INVALID_REQUEST;
        } else if ("EXCEPTION_UNIT_ID_EMPTY".equals(mintegralErrorCode)) {
            return TkAdError.INVALID_REQUEST;
        } else if ("EXCEPTION_UNIT_NOT_FOUND_IN_APP".equals(mintegralErrorCode)) {
            return TkAdError.INVALID_REQUEST;
        } else if ("EXCEPTION_UNIT_ADTYPE_ERROR".equals(mintegralErrorCode)) {
            return TkAdError.INVALID_REQUEST;
        } else if ("EXCEPTION_APP_ID_EMPTY".equals(mintegralErrorCode)) {
            return TkAdError.INVALID_REQUEST;
        } else if ("EXCEPTION_APP_NOT_FOUND".equals(mintegralErrorCode)) {
            return TkAdError.INVALID_REQUEST;
        } else {
            return TkAdError.INTERNAL_ERROR;
        }
    }
}
