/*
 * Turns the "settings" object of an ad response into typed values, with a fixed default for each.
 * The constructor is the only parser. The public setters let callers change any value after
 * parsing, and the getters read them back.
 */
package com.briletix.adfalcon.android.sdk.response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsed from the ad response; every field keeps its default below unless the "settings" object
 * supplies it.
 */
public class AdSettings {
    /**
     * JSONObject keys are case-sensitive, so these strings must match the server exactly,
     * including the capitalised "IntrLdTout" and "MraidOnReadyVw".
     */
    private static final String HWACC_KEY = "hwacc";
    private static final String AD_VW_PCT_KEY = "adVwPct";
    private static final String AD_VW_DUR_KEY = "adVwDur";
    private static final String AD_TTL_KEY = "adTtl";
    private static final String INTR_LD_TOUT_KEY = "IntrLdTout";
    private static final String AD_CC_KEY = "adCC";
    private static final String SETTINGS_KEY = "settings";
    private static final String MRAID_ON_READY_VW_KEY = "MraidOnReadyVw";

    private static final String EXT_BR_KEY = "extBr";

    private int ttl = 0;
    private int viewDuration = 0;
    private double viewPercent = 0;
    private boolean hwAcc = true;
    /**
     * -1 stays unless adCC is present.
     */
    private int closeCountdown = -1;
    /**
     * Used unless IntrLdTout is present.
     */
    private int interstitialLoadTimeout = 5000;
    private int mraidOnReadyView = 0;

    private boolean externalBrowser = false;


    /**
     * A missing or null "settings" leaves all defaults. Inside it, adTtl, adVwDur and adVwPct are
     * required: getInt/getDouble throw JSONException, which escapes the constructor. The other
     * keys are optional and only overwrite their defaults when present and non-null.
     */
    public AdSettings(JSONObject jsonObject) throws JSONException {
        // isNull is true for both a missing key and a JSON null. jsonObject itself must not be
        // null.
        if (!jsonObject.isNull(SETTINGS_KEY)) {
            // Throws JSONException if "settings" is present but is not an object.
            JSONObject settings = jsonObject.getJSONObject(SETTINGS_KEY);
            // Fields are set one by one, so a later failure aborts the constructor after earlier
            // setters have run, and no instance is returned.
            setTtl(settings.getInt(AD_TTL_KEY));
            setViewDuration(settings.getInt(AD_VW_DUR_KEY));
            // getDouble also accepts an integer or a numeric string, so 50 reads as 50.0.
            setViewPercent(settings.getDouble(AD_VW_PCT_KEY));
            // hwAcc stays true, closeCountdown -1, interstitialLoadTimeout 5000 and extBr false
            // when their keys are absent.
            if (!settings.isNull(HWACC_KEY)) {
                setHwAcc(settings.getBoolean(HWACC_KEY));
            }
            if (!settings.isNull(AD_CC_KEY)) {
                // getInt truncates a fractional number, so 2.9 gives 2.
                setCloseCountdown(settings.getInt(AD_CC_KEY));
            }
            if (!settings.isNull(INTR_LD_TOUT_KEY)) {
                setInterstitialLoadTimeout(settings.getInt(INTR_LD_TOUT_KEY));
            }
            if (!settings.isNull(MRAID_ON_READY_VW_KEY)) {
                setMraidOnReadyView(settings.getInt(MRAID_ON_READY_VW_KEY));
            }
            if (!settings.isNull(EXT_BR_KEY)) {
                setExternalBrowser(settings.getBoolean(EXT_BR_KEY));
            }
        }
    }

    public void setInterstitialLoadTimeout(int interstitialLoadTimeout) {
        this.interstitialLoadTimeout = interstitialLoadTimeout;
    }

    /**
     * -1 when adCC was absent.
     */
    public int getCloseCountdown() {
        return closeCountdown;
    }

    public void setViewPercent(double viewPercent) {
        this.viewPercent = viewPercent;
    }

    public void setCloseCountdown(int closeCountdown) {
        this.closeCountdown = closeCountdown;
    }

    public void setExternalBrowser(boolean externalBrowser) {
        this.externalBrowser = externalBrowser;
    }

    public void setMraidOnReadyView(int mraidOnReadyView) {
        this.mraidOnReadyView = mraidOnReadyView;
    }

    public int getMraidOnReadyView() {
        return mraidOnReadyView;
    }

    public void setHwAcc(boolean hwAcc) {
        this.hwAcc = hwAcc;
    }

    /**
     * 5000 unless IntrLdTout was given.
     */
    public int getInterstitialLoadTimeout() {
        return interstitialLoadTimeout;
    }

    /**
     * 0 only when there was no settings object, because adTtl is required inside one.
     */
    public int getTtl() {
        return ttl;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }

    public int getViewDuration() {
        return viewDuration;
    }

    public double getViewPercent() {
        return viewPercent;
    }

    public void setViewDuration(int viewDuration) {
        this.viewDuration = viewDuration;
    }

    /**
     * False unless extBr was present and true.
     */
    public boolean isExternalBrowser() {
        return externalBrowser;
    }

    /**
     * True unless hwacc was present and false.
     */
    public boolean isHwAcc() {
        return hwAcc;
    }

}
