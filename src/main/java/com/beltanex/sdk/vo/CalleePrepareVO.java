/*
 * Parses the response for preparing a callee: its SIP online time, its VOS login account and its
 * TCP login credentials.
 */
package com.beltanex.sdk.vo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 准备会议
 * 
 */
public class CalleePrepareVO {
	
	/** 被叫VOS的在线时间 */
	private long sipOnlineTime;
	/** 被叫VOS登陆帐号 */
	private String vosUserId;
	/** 被叫VOS登陆密码 */
	private String vosUserPwd;
	/** TCPid */
	private String tcpUserId;
	/** TCP密码 */
	private String tcpPwd;

	public long getSipOnlineTime() {
		return sipOnlineTime;
	}
	
	public String getTcpPwd() {
		return tcpPwd;
	}

	public String getTcpUserId() {
		return tcpUserId;
	}

	public String getVosUserId() {
		return vosUserId;
	}

	public String getVosUserPwd() {
		return vosUserPwd;
	}

	public String toString() {
		return "CalleePrepareVO[sipOnlineTime=" + sipOnlineTime +
		       ", vosUserId=" + vosUserId +
		       ", vosUserPwd=" + vosUserPwd +
		       ", tcpUserId=" + tcpUserId +
		       ", tcpPwd=" + tcpPwd + 
		    "]";
	}

	/**
	 * Every field is required; a missing key, a sipOnlineTime that is not a number, or a body that
	 * is not JSON throws JSONException and no object is returned.
	 */
	public static CalleePrepareVO fromJson(String body) throws JSONException {
		CalleePrepareVO calleePrepareVO = new CalleePrepareVO();
		JSONObject json = new JSONObject(body);

		calleePrepareVO.sipOnlineTime = json.getLong("sipOnlineTime");
		calleePrepareVO.vosUserId = json.getString("vosUserId");
		calleePrepareVO.vosUserPwd = json.getString("vosUserPwd");
		calleePrepareVO.tcpUserId = json.getString("tcpUserId");
		calleePrepareVO.tcpPwd = json.getString("tcpPwd");
		return calleePrepareVO;
	}
}
