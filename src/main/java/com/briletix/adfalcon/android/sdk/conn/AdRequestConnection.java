package com.briletix.adfalcon.android.sdk.conn;

import android.content.Context;
import android.os.Build;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.briletix.adfalcon.android.sdk.AdRequest2;
import com.briletix.adfalcon.android.sdk.DeviceScreen;
import com.briletix.adfalcon.android.sdk.constant.AdUnitSize;
import com.briletix.adfalcon.android.sdk.constant.InterstitialSize;
import com.briletix.adfalcon.android.sdk.nativead.assets.NativeAsset;
import com.briletix.adfalcon.android.sdk.nativead.assets.NativeAssetSet;
import com.briletix.adfalcon.android.sdk.util.ActivityUtil;
import com.briletix.adfalcon.android.sdk.util.DebugLog;
import com.briletix.adfalcon.android.sdk.util.SessionUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Hashtable;

/**
 * Builds the query string and headers for one ad GET request. Setters return this so calls can be
 * chained.
 */
public class AdRequestConnection {
    private static final int READ_TIMEOUT_MS = 5000;
    private static final int CONNECT_TIMEOUT_MS = 5000;
    static final String BASE_URL = "https://api.ads.example/AdRequest/GetAd";
    /**
     * Hashtable rejects null values, which is why putParam and appendParam check before storing.
     * Key iteration order is unspecified, so query parameter order is not fixed.
     */
    private Hashtable<String, String> params;
    String url;
    String userAgent;
    String forwardedFor;

    /**
     * Starts with no parameters and the default endpoint. applyRequest or setUrl may replace the
     * endpoint.
     */
    public AdRequestConnection() {
        params = new Hashtable<String, String>();
        url = BASE_URL;
        forwardedFor = null;

    }

    public AdRequestConnection finish() {
        return this;
    }

    /**
     * Only values are URL-encoded, not keys, so keys must already be URL-safe. With no parameters
     * the URL is the bare endpoint with no "?". For example, {R_F=json, R_V=sdk-a-5.2.0} gives
     * "?R_F=json&R_V=sdk-a-5.2.0", in either order.
     */
    public HttpURLConnection openConnection2() throws Exception {
        StringBuilder paramsSp = new StringBuilder();

        for (String key : params.keySet()) {
            String val = params.get(key);
            if (paramsSp.length() != 0)
                paramsSp.append("&");
            paramsSp.append(key + "=" + URLEncoder.encode(val, "utf-8"));
        }
        String urlString = url + (paramsSp.length() > 0 ? "?" + paramsSp.toString() : "");
        DebugLog.logDebug(urlString);


        if (userAgent != null) {
            // This sets the process-wide http.agent property, so it affects every later connection
            // in the process, not only this one.
            System.setProperty("http.agent", userAgent);
        }

        URL u = new URL(urlString);
        // The Firebase Performance wrapper is still used as an HttpURLConnection. The returned
        // connection is configured but not yet connected.
        HttpURLConnection urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(u.openConnection());

        urlConnection.setReadTimeout(READ_TIMEOUT_MS);
        urlConnection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        urlConnection.setRequestMethod("GET");

        if (forwardedFor != null) {
            urlConnection.setRequestProperty("X-Forwarded-For", forwardedFor);
        }

        if (userAgent != null) {
            urlConnection.setRequestProperty("User-Agent", userAgent);
        }

        return urlConnection;
    }

    /**
     * Calling this twice replaces the first session id and sequence with the second, and logs an
     * error.
     */
    public AdRequestConnection addSessionInfo(Context context) {
        putParam("R_SessionId", SessionUtil.getSessionId(context));
        putParam("R_SessionSeq", "" + SessionUtil.nextSeqNo(context));
        return this;
    }

    /**
     * The user agent taken here is later sent as the User-Agent header and set as http.agent.
     */
    public AdRequestConnection addParamsFrom(Context context, DeviceScreen deviceScreen) throws Exception {
        Hashtable<String, String> params = deviceScreen.getRequestParams(context, null);
        userAgent = deviceScreen.getUserAgent();
        for (String key : params.keySet()) {
            putParam(key, params.get(key));
        }
        return this;
    }

    /**
     * A null request only clears the testing-device flag and adds no parameters.
     */
    public AdRequestConnection applyRequest(AdRequest2 adRequest) throws Exception {
        if (adRequest == null) {
            ActivityUtil.clearTestingDeviceFlag();
            return this;
        }
        Hashtable<String, String> requestParams = adRequest.getParams();
        // An "R_URL" extra replaces the endpoint. X-Forwarded-For is taken only when R_URL is also
        // present.
        if(adRequest.getExtras() != null && adRequest.getExtras().containsKey("R_URL")){
            url = (String) adRequest.getExtras().get("R_URL");
        }
        if(adRequest.getExtras() != null && adRequest.getExtras().containsKey("R_URL") && adRequest.getExtras().containsKey("X-Forwarded-For")){
            forwardedFor = (String) adRequest.getExtras().get("X-Forwarded-For");
        }
        if (requestParams != null) {
            for (String key : requestParams.keySet()) {
                // These keys are skipped, ignoring case, so control values never reach the query
                // string.
                if (!(key.equalsIgnoreCase("content") || key.equalsIgnoreCase("json") || key.equalsIgnoreCase("R_URL") || key.equalsIgnoreCase("X-Forwarded-For"))) {
                    putParam(key, requestParams.get(key));
                }
            }
        }
        // Builds whose fingerprint contains "generic" are always marked R_TM=true, before the
        // testing-device check runs.
        if (Build.FINGERPRINT.contains("generic")) {
            setTmFlag(true);
        } else if (adRequest.isTestingDevice(null)) {
            setTmFlag(true);
        } else
            ActivityUtil.clearTestingDeviceFlag();
        return this;
    }

    /**
     * Set the R_AS value as byte to be accepted
     * in the response. This is the expected size
     * of the banner to be shown in the client side.
     * <p/>
     * This value will identify the width and the height of the banner to be shown.
     *
     * @param size The size of the banner to be returned in the response
     * @return This object for chained call of further params
     * @see AdUnitSize
     */
    public AdRequestConnection setAdUnitSize(AdUnitSize size) {

        // AD_UNIT_AUTO_BANNER sends no R_AS at all. A null size keeps "" and sends an empty R_AS.
        String val = "";
        if (size == AdUnitSize.AD_UNIT_320x50) {
            val = "10";
        } else if (size == AdUnitSize.AD_UNIT_468x60) {
            val = "6";
        } else if (size == AdUnitSize.AD_UNIT_728x90) {
            val = "7";
        } else if (size == AdUnitSize.AD_UNIT_300x250) {
            val = "8";
        } else if (size == AdUnitSize.AD_UNIT_120x600) {
            val = "9";
        } else if (size == AdUnitSize.AD_UNIT_AUTO_BANNER) {
            val = null;
        }
        if (val != null) {
            putParam("R_AS", val);
        }
        return this;
    }

    /**
     * Each asset adds its own parameters to this connection. A null set throws.
     */
    public AdRequestConnection addAssets(NativeAssetSet AssetSet) {
        DebugLog.logDebug("From ADFHttpConnection Class");
        for (NativeAsset Asset : AssetSet.getAssets().values()) {
            Asset.addTo(this);
        }
        return this;
    }


    /**
     * Set the R_AS value as byte to be accepted
     * in the response. This is the expected size
     * of the interstitial to be shown in the client side.
     * <p/>
     * This value will identify the width and the height of the interstitial to be shown.
     *
     * @param size The size of the interstitial to be returned in the response
     * @return This object for chained call of further params
     * @see InterstitialSize
     */
    public AdRequestConnection setInterstitialSize(InterstitialSize size) {

        // The default "13" covers AD_UNIT_AUTO_INTERSTITIAL_SIZE and null. AD_UNIT_300x250 shares
        // "8" with the banner of the same size.
        String val = "13";
        if (size == InterstitialSize.AD_UNIT_320x480) {
            val = "11";
        } else if (size == InterstitialSize.AD_UNIT_1024x768) {
            val = "12";
        } else if (size == InterstitialSize.AD_UNIT_300x250) {
            val = "8";
        }

        putParam("R_AS", val);
        return this;
    }

    /**
     * Sets the session ID to be able to
     * recognize the same user's session.
     *
     * @param sessionId The unique ID of the user's session.
     * @return This object for chained call of further params
     */
    public AdRequestConnection setSessionId(String sessionId) {
        putParam("R_SID", sessionId);
        return this;
    }

    /**
     * Sets the AD request's type.
     *
     * @param adType The type of the ad request
     * @return This object for chained call of further params
     */
    public AdRequestConnection setAdType(String adType) {
        putParam("R_AdType", adType);
        return this;
    }

    /**
     * Sets the request protocol's type.
     *
     * @return This object for chained call of further params
     */
    public AdRequestConnection setProtocol(String protocol) {
        putParam("R_Protocol", protocol);
        return this;
    }

    /**
     * Will set the sdk version used in the request
     *
     * @return This object for chained call of further params
     */
    public AdRequestConnection setSdkVersion() {
        putParam("R_V", "sdk-a-5.2.0");
        return this;
    }

    /**
     * Sets the staging flag in the ad request.
     *
     * @return This object for chained call of further params
     */
    public AdRequestConnection enableStgFlag() {
        putParam("R_STG", "true");
        return this;
    }

    /**
     * Overwrites any earlier R_STG, including one set by enableStgFlag.
     */
    public AdRequestConnection setStgFlag(boolean val) {
        putParam("R_STG", Boolean.toString(val));
        return this;
    }

    /**
     * Sets the R_TM flag, which marks requests coming from
     * emulators or testing devices.
     *
     * @param val The flag's value
     * @return This object for chained call of further params
     */
    public AdRequestConnection setTmFlag(boolean val) {
        putParam("R_TM", Boolean.toString(val));
        return this;
    }

    /**
     * Repeated values are joined with commas: appending "b" to x=a gives x=a,b. A null value is
     * logged and not stored.
     */
    public void appendParam(String key, String value) {
        String combined = params.containsKey(key) ? params.get(key) + "," + value : value;
        if (key != null && value != null) {
            params.put(key, combined);
        } else
            DebugLog.logError("parameter (" + key + ") has null value");
    }

    /**
     * Later values win: a repeated key is logged, then replaced. A null value removes the earlier
     * value and stores nothing.
     */
    public void putParam(String key, String value) {
        if (params.containsKey(key)) {
            DebugLog.logError("parameter (" + key + ") is already added");
            params.remove(key);
        }
        if (key != null && value != null) {
            params.put(key, value);
        } else
            DebugLog.logError("parameter (" + key + ") has null value");
    }

    public AdRequestConnection addDeviceId(Context context) {
        String packageName = context.getPackageName();
        // Drops the last dot-separated segment, so "com.foo.app" becomes "com.foo". A name without
        // a dot makes substring(-1) throw.
        String className = packageName.substring(packageName.lastIndexOf("."));
        packageName = packageName.substring(0, packageName.length() - className.length());
        String D_UID = "" + ActivityUtil.computeDeviceId(packageName);
        putParam("D_UID_IDV", D_UID);
        return this;
    }

    public AdRequestConnection setFormat(String format) {
        putParam("R_F", format);
        return this;
    }

    public AdRequestConnection addDateTime() {
        // Milliseconds since the epoch at the time of the call.
        putParam("dateTime", "" + new Date().getTime());
        return this;
    }

    /**
     * Overrides the endpoint, including one set from an R_URL extra if this is called later.
     */
    public AdRequestConnection setUrl(String urlActionUrl) {
        this.url = urlActionUrl;
        return this;
    }
    public AdRequestConnection setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }
}
