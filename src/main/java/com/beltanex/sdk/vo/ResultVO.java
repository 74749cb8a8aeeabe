/*
 * Wraps the common HTTP reply: a result code, a message, and an API-specific result string for the
 * caller to parse further.
 */
package com.beltanex.sdk.vo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP请求结果VO，result为字符串，其内容根据API而定
 * 
 */
public class ResultVO {
	/** 结果代码(0:表示调用成功) */
	private int resultCode = -1; 
	/** 结果消息 */
	private String resultMsg;
	/** 其他数据 */
	private String result;

	public ResultVO(int resultCode, String resultMsg, String result) {
		this.resultCode = resultCode;
		this.resultMsg = resultMsg;
		this.result = result;
	}

	public String getResult() {
		return result;
	}

	public String getResultMsg() {
		return resultMsg;
	}

	/**
	 * Only code 0 counts as success; every other code, negative ones included, is a failure.
	 */
	public boolean isSuccess() {
		return resultCode == 0;
	}

	public String toString() {
		return "ResultVO[resultCode=" + resultCode +
		       ", resultMsg=" + resultMsg + ", result=" + result + 
		    "]";
	}

	/**
	 * All three keys are required; a missing key or a body that is not JSON throws JSONException
	 * instead of returning a failed ResultVO.
	 */
	public static ResultVO fromJson(String body) throws JSONException {
		JSONObject json = new JSONObject(body);
		
		int resultCode = json.getInt("resultCode");
		String resultMsg = json.getString("resultMsg");
		String result = json.getString("result");
		
		return new ResultVO(resultCode, resultMsg, result);
	}
}
