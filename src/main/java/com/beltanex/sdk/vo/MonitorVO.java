/*
 * Parses a reply that carries only a TCP user id and password.
 */
package com.beltanex.sdk.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class MonitorVO {
	/** TcpPwd */
	private String tcpPwd;
	/** TcpId */
	private String tcpUserId;

	public String getTcpPwd() {
		return tcpPwd;
	}

	public String getTcpUserId() {
		return tcpUserId;
	}

	public String toString() {
		return "MonitorVO[tcpPwd=" + tcpPwd +
		       ", tcpUserId=" + tcpUserId + 
		    "]";
	}

	/**
	 * Both keys are required; if either is missing, or the body is not JSON, JSONException is
	 * thrown.
	 */
	public static MonitorVO fromJson(String body) throws JSONException {
		MonitorVO monitorBoxResult = new MonitorVO();
		JSONObject json = new JSONObject(body);

		monitorBoxResult.tcpPwd = json.getString("tcpPwd");
		monitorBoxResult.tcpUserId = json.getString("tcpUserId");
		return monitorBoxResult;
	}
}
