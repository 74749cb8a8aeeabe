/*
 * Parses the "adAction" object of an ad response into a type, URLs, custom data and a list of
 * tracker strings, which are then read through getters. The constructor reads the type first
 * because it decides which fields follow. A "custom" type, in any letter case, reads only the
 * custom data. Any other or missing type reads the action URL and info URL instead. Trackers and
 * the fallback URL are read for every type, and a missing or JSON-null "adAction" leaves every
 * string null and the tracker list empty.
 */
package com.briletix.adfalcon.android.sdk.response;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Action of an ad, parsed from the "adAction" object of the ad response.
 */
public class AdAction {
    /**
     * Read from "fallback_action_url" after the other fields; stays null when that key is absent
     * or null.
     */
    private String fallbackActionUrl;

    /*Getters*/

	public Vector<String> getTrackers() {
		return trackers;
	}

	public String getActionInfoUrl() {
		return actionInfoUrl;
	}
	
	public String getFallbackActionUrl() {
	    return fallbackActionUrl;
	}

	public String getActionCustomData() {
        return actionCustomData;
    }

	public String getActionUrl() {
		return actionUrl;
	}

	public String getType() {
		return type;
	}

	/*Private fields*/

	private String type;
	private String actionUrl;
	private String actionInfoUrl;
	private String actionCustomData;
	/**
	 * Starts as an empty list rather than null, so getTrackers returns an empty Vector when the
	 * response has no trackers.
	 */
	private Vector<String> trackers = new Vector<String>();

	/*Constants*/

	public static final String TYPE_APP = "app";
	public static final String TYPE_CUSTOM = "custom";
	public static final String TYPE_URL = "url";
	public static final String TYPE_CALL = "call";
	public static final String TYPE_VIDEO = "video";
	public static final String TYPE_SMS = "sms";
	public static final String TYPE_AUDIO = "audio";
	public static final String TYPE_CANVAS = "canvas";
	public static final String TYPE_LOC = "loc";

	/*JSON Keys*/

	private static final String AD_ACTION_KEY = "adAction";
	private static final String TYPE_KEY = "type";
	private static final String ACTION_URL_KEY = "action_url";
	private static final String ACTION_CUSTOM_DATA_KEY = "action_custom_data";
	private static final String TRACKERS_KEY = "trackers";
	private static final String ACTION_INFO_URL_KEY = "actionInfo_url";

	public AdAction(JSONObject obj) throws JSONException {
		if (obj.isNull(AD_ACTION_KEY)) {
			return;
		}

		JSONObject adAction = obj.getJSONObject(AD_ACTION_KEY);

		parseType(adAction);

		// The null check is needed because parseType leaves type null when the key is missing;
		// such actions take the URL branch.
		if (type != null && type.equalsIgnoreCase(TYPE_CUSTOM)){
			parseActionCustomData(adAction);
		}
		else {
			parseActionUrl(adAction);
			parseActionInfoUrl(adAction);
		}
		parseTrackers(adAction);
		parseFallbackActionUrl(adAction);
	}

	private void parseActionInfoUrl(JSONObject adAction) throws JSONException {
		if (adAction.isNull(ACTION_INFO_URL_KEY)) {
			return;
		}

		actionInfoUrl = adAction.getString(ACTION_INFO_URL_KEY);
	}
	
	/**
	 * Public, so it can be called again later; each call overwrites the field only when the key
	 * holds a non-null value.
	 */
	public void parseFallbackActionUrl(JSONObject adAction) throws JSONException {
	    if (adAction.isNull("fallback_action_url")) {
            return;
        }

        fallbackActionUrl = adAction.getString("fallback_action_url");
	}

	private void parseActionCustomData(JSONObject adAction) throws JSONException {
		if (adAction.isNull(ACTION_CUSTOM_DATA_KEY)) {
			return;
		}

		actionCustomData = adAction.getString(ACTION_CUSTOM_DATA_KEY);
	}

	private void parseActionUrl(JSONObject adAction) throws JSONException {
		if (adAction.isNull(ACTION_URL_KEY)) {
			return;
		}

		actionUrl = adAction.getString(ACTION_URL_KEY);
	}

	private void parseType(JSONObject adAction) throws JSONException {
		if (adAction.isNull(TYPE_KEY)) {
			return;
		}

		type = adAction.getString(TYPE_KEY);
	}

	/**
	 * Appends to the existing list, so calling it twice with the same object adds every tracker a
	 * second time.
	 */
	public void parseTrackers(JSONObject adAction) throws JSONException {
		if (adAction.isNull(TRACKERS_KEY)) {
			return;
		}

		JSONArray trackersArr = adAction.getJSONArray(TRACKERS_KEY);
		for (int i = 0; i < trackersArr.length(); i++) {
			String tracker = trackersArr.getString(i);
			trackers.add(tracker);
		}
	}
}
