/*
 * Parses the reply to calling a given seat: the caller's VOS channel credentials, the call id and
 * the callee number.
 */
package com.beltanex.sdk.vo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 呼指定坐席
 * 
 */
public class DialPeerVO {
	
	/** 主叫通道Id */
	private String callerVosUserId;
	/** 主叫通道密码 */
	private String callerVosUserPwd;
	/** 会话Id */
	private String callId;
	/** 被叫号码 */
	private String callee;
	
	public String getCallId() {
		return callId;
	}

	public String getCallee() {
		return callee;
	}

	public String getCallerVosUserId() {
		return callerVosUserId;
	}

	public String getCallerVosUserPwd() {
		return callerVosUserPwd;
	}

	public String toString() {
		return "DialPeerVO[callerVosUserId=" + callerVosUserId +
		       ", callerVosUserPwd=" + callerVosUserPwd + ", callId=" + callId +
		       ", callee=" + callee + 
		    "]";
	}
	
	/**
	 * All four keys are required; a missing key or a body that is not JSON throws JSONException
	 * and no partial object is returned.
	 */
	public static DialPeerVO fromJson(String body) throws JSONException {
		DialPeerVO dialPeerResult = new DialPeerVO();
		JSONObject json = new JSONObject(body);

		dialPeerResult.callerVosUserId = json.getString("callerVosUserId");
		dialPeerResult.callerVosUserPwd = json.getString("callerVosUserPwd");
		dialPeerResult.callId = json.getString("callId");
		dialPeerResult.callee = json.getString("callee");
		return dialPeerResult;
	}
}
