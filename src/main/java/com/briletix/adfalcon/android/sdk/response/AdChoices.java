/*
 * Holds the opt-out URL and icon URL of the "adChoices" object in an ad response; a null object or
 * missing key leaves both null, and each URL is read only when its own key holds a non-null value,
 * with setters allowing either to be replaced afterwards.
 */
package com.briletix.adfalcon.android.sdk.response;

import org.json.JSONException;
import org.json.JSONObject;

public class AdChoices {
    private String optOutUrl;
    private String iconUrl;

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }
    
    public String getOptOutUrl() {
        return optOutUrl;
    }

    public void setOptOutUrl(String optOutUrl) {
        this.optOutUrl = optOutUrl;
    }



    /**
     * Public so AdResponse can test for the key before constructing this object.
     */
    public final static String ADCHOICES_KEY = "adChoices";
    private static final String OPTOUT_URL_KEY = "optout_url";
    private static final String ICON_URL_KEY = "icon_url";

    public AdChoices(JSONObject obj) throws JSONException {
        if(obj==null||obj.isNull(ADCHOICES_KEY))
            return;
        JSONObject adChoices = obj.getJSONObject(ADCHOICES_KEY);
        if (!adChoices.isNull(OPTOUT_URL_KEY))
            optOutUrl = adChoices.getString(OPTOUT_URL_KEY);
        if (!adChoices.isNull(ICON_URL_KEY))
            iconUrl = adChoices.getString(ICON_URL_KEY);
    }

}
