/*
 * Parses a dial-back reply: the dial-back id and, when present, the call ids of the two call legs.
 */
package com.beltanex.sdk.vo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 呼回应答
 * 
 */
public class DialBackVO {

	/** 呼入呼叫ID【选填】 */
	private String aLegCallId;
	/** 呼出呼叫ID【选填】 */
	private String bLegCallId;
	/** 回呼ID */
	private String dialBackId;
	
	public String getDialBackId() {
		return dialBackId;
	}
	
	public String toString() {
		return "DialBackVO[aLegCallId=" + aLegCallId + ", bLegCallId=" + bLegCallId +
		       ", dialBackId=" + dialBackId + 
		    "]";
	}
	
	public static DialBackVO fromJson(String body) throws JSONException {
		DialBackVO dialBackPeerResult = new DialBackVO();
		JSONObject json = new JSONObject(body);

		// The leg ids are optional; optString gives an empty string when the key is absent.
		dialBackPeerResult.aLegCallId = json.optString("aLegCallId");
		dialBackPeerResult.bLegCallId = json.optString("bLegCallId");
		// Only dialBackId is required; without it JSONException is thrown.
		dialBackPeerResult.dialBackId = json.getString("dialBackId");
		return dialBackPeerResult;
	}
}
