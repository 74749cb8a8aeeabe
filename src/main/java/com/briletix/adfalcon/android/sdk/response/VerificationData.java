/*
 * Builds a verification entry from a JSON object: the vendor and apiFramework strings, plus a
 * customData value that is itself a JSON string, parsed into a string map. Any parse failure is
 * logged and keeps whatever fields were already set, so a missing key stops filling at that point.
 * getUrl and getParams read the "url" and "params" entries of that map.
 */
package com.briletix.adfalcon.android.sdk.response;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

import com.briletix.adfalcon.android.sdk.util.DebugLog;

public class VerificationData {
    private HashMap<String, String> customData;

    private String vendor;

    private String apiFramework;
    /**
     * The order matters: if "apiFramework" is missing, vendor is already set but customData stays
     * empty.
     */
    public VerificationData(JSONObject json) {
        try {
            setVendor(json.getString("vendor"));
            setApiFramework(json.getString("apiFramework"));
            String customData = json.getString("customData");
            if (customData != null) {
                JSONObject object = new JSONObject(customData);
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    putCustomData(key, object.getString(key));
                }
            }

        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    public String getApiFramework() {
        return apiFramework;
    }

    public void setApiFramework(String apiFramework) {
        this.apiFramework = apiFramework;
    }

    public void putCustomData(String key, String value) {
        getCustomData().put(key, value);
    }

    /**
     * Created lazily, so callers get an empty map rather than null even when construction stopped
     * early.
     */
    public HashMap<String, String> getCustomData() {
        if (customData == null) {
            customData = new HashMap<String, String>();
        }
        return customData;
    }

    public String getParams() {
        return getCustomData().get("params");
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getUrl() {
        return getCustomData().get("url");
    }

    public String getVendor() {
        return vendor;
    }
}
