/*
 * Parses the reply to dialling a PSTN number: the caller's VOS channel credentials, the call id
 * and the callee number.
 */
package com.beltanex.sdk.vo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拨打pstn
 * 
 */
public class DialPstnVO {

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
		return "DialPstnVO[callerVosUserId=" + callerVosUserId +
		       ", callerVosUserPwd=" + callerVosUserPwd + ", callId=" + callId +
		       ", callee=" + callee + 
		    "]";
	}
	
	/**
	 * All four keys are required; a missing key or a body that is not JSON throws JSONException
	 * and no partial object is returned.
	 */
	public static DialPstnVO fromJson(String body) throws JSONException {
		DialPstnVO dialPstnResult = new DialPstnVO();
		JSONObject json = new JSONObject(body);

		dialPstnResult.callerVosUserId = json.getString("callerVosUserId");
		dialPstnResult.callerVosUserPwd = json.getString("callerVosUserPwd");
		dialPstnResult.callId = json.getString("callId");
		dialPstnResult.callee = json.getString("callee");
		return dialPstnResult;
	}
}
