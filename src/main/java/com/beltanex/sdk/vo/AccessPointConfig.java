/*
 * Holds one callee-number prefix and the list of access-point IPs that belong to it, built from a
 * JSON object inside the fetched configuration.
 */
package com.beltanex.sdk.vo;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class of AccessPoint Config
 * 
 */
public class AccessPointConfig {
	/** 被叫号码前缀 */
	private String calleePrefix;
	/** 被叫号码前缀对应的接入点ip列表 */
	private List<String> accessPointIps = new ArrayList<String>(); 

	public String getCalleePrefix() {
		return calleePrefix;
	}

	public String toString() {
		return "[calleePrefix=" + calleePrefix +
		       ", accessPointIps=" + accessPointIps +
		    "]";
	}
	
	public boolean isAccessPointIp(String ip) {
		// Null or empty input returns false; otherwise the match is exact string equality with a
		// listed IP.
		if(TextUtils.isEmpty(ip)) {
			return false;
		}
		return accessPointIps.contains(ip);
	}

	public static AccessPointConfig fromJson(JSONObject json) throws JSONException {
		AccessPointConfig deviceLogoutVO = new AccessPointConfig();
	
		// Required: a missing calleePrefix throws JSONException and aborts the parse.
		deviceLogoutVO.calleePrefix = json.getString("calleePrefix");
		
		// Optional: without this array the IP list stays empty and isAccessPointIp returns false
		// for every IP.
		JSONArray jsonArray = json.optJSONArray("accessPointIps");
		if(jsonArray != null) {
			for(int i = 0; i< jsonArray.length(); i++) {
				deviceLogoutVO.accessPointIps.add(jsonArray.getString(i));
			}
		}
		
		return deviceLogoutVO;
	}
}
