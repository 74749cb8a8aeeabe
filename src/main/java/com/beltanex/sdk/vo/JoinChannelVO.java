/*
 * Parses the reply to joining a channel: the caller's VOS channel credentials, call id and callee,
 * together with the TCP user id and password. These are the credentials TcpManager later reads
 * through SdkConfig.
 */
package com.beltanex.sdk.vo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取VOS、TCP密码
 * <p> Class: JoinChannelVO
 * 
 */
public class JoinChannelVO {

	/** 主叫通道Id */
	private String callerVosUserId;
	/** 主叫通道密码 */
	private String callerVosUserPwd;
	/** 会话Id */
	private String callId;
	/** 被叫号码 */
	private String callee;
	/** TCPid */
	private String tcpUserId;
	/** TCP密码 */
	private String tcpPwd;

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

	public String getTcpPwd() {
		return tcpPwd;
	}

	public String getTcpUserId() {
		return tcpUserId;
	}

	public String toString() {
		return "JoinChannelVO[callerVosUserId=" + callerVosUserId +
		       ", callerVosUserPwd=" + callerVosUserPwd + ", callId=" + callId +
		       ", callee=" + callee + ", tcpUserId=" + tcpUserId +
		       ", tcpPwd=" + tcpPwd + 
		    "]";
	}

	/**
	 * All six keys are required; a missing key or a body that is not JSON throws JSONException and
	 * no partial object is returned.
	 */
	public static JoinChannelVO fromJson(String body) throws JSONException {
		JoinChannelVO joinChannelResult = new JoinChannelVO();
		JSONObject json = new JSONObject(body);

		joinChannelResult.callerVosUserId = json.getString("callerVosUserId");
		joinChannelResult.callerVosUserPwd = json.getString("callerVosUserPwd");
		joinChannelResult.callId = json.getString("callId");
		joinChannelResult.callee = json.getString("callee");
		joinChannelResult.tcpUserId = json.getString("tcpUserId");
		joinChannelResult.tcpPwd = json.getString("tcpPwd");
		return joinChannelResult;
	}
}
