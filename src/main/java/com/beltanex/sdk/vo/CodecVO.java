/*
 * Holds a codec entry with name, rate and ptime, read from a JSON object string. toString joins
 * the three values as name-rate:ptime.
 */
package com.beltanex.sdk.vo;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CodecVO implements Serializable{

	private static final long serialVersionUID = 4164659006901730693L;
	private String name;
	private int rate;
	private int ptime ;
	
	/**
	 * 根据json字符串来解析数据
	 */
	public static CodecVO parse(String jsonStr) throws JSONException{
		// org.json throws JSONException if the text is not an object or any of the three keys is
		// missing or not convertible.
		JSONObject obj = new JSONObject(jsonStr);
		CodecVO codec = new CodecVO();
		codec.name = obj.getString("name");
		codec.rate = obj.getInt("rate");
		codec.ptime = obj.getInt("ptime");
		return codec ;
	}
	
	public final String getName() {
		return name;
	}

	public final int getRate() {
		return rate;
	}

	@Override
	public String toString() {
		// For example, name a, rate 8000 and ptime 20 give a-8000:20.
		return name+"-"+rate+":"+ptime;
	}
}
