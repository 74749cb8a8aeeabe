/*
 * Parses the SDK configuration returned by the server. It covers the server time, HTTP, TCP and
 * SIP addresses, timeouts, audio settings such as ptime, uplink bandwidth and AnnexB, and a list
 * of access-point configurations. Each access-point entry is parsed by AccessPointConfig.fromJson.
 */
package com.beltanex.sdk.vo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchConfigVO {
	/** 服务器时间戳 */
	private long serverTime;
	/** httpAPI请求地址 */
	private String apiAddress;
	/** tcpHost地址 */
	private String tcpAddress;
	/** udp探测超时 */
	private int udpProbeTimeout = 2000;
	/** DTMF传输方式 */
	private String dtmfType;
	/** sip接入地址 */
	private String sipAddress;
	/** http请求超时 */
	private int httpTimeout = 10000;
	/** sip在线推送间隔时间 */
	private int sipPublishTimeout = 1000;
	/** ISP方ID */
	private String ispId;
	/** 是否使用单一端口 */
	private String enableSinglePort = "N";
	/** 音频打包间隔 */
	private int ptime = 20;
	/** 上行最大带宽 */
	private int upBandWidth = 30;
	/** 是否启用AnnexB(Y/N) */
	private String annexb = "N";
	/** 接入点配置 */
	private List<AccessPointConfig> accessPointConfig = new ArrayList<AccessPointConfig>(); 


	
	public List<AccessPointConfig> getAccessPointConfig() {
		return accessPointConfig;
	}

	public String getAnnexb() {
		return annexb;
	}

	public String getApiAddress() {
		return apiAddress;
	}

	public String getDtmfType() {
		return dtmfType;
	}

	public String getEnableSinglePort() {
		return enableSinglePort;
	}

	public int getHttpTimeout() {
		return httpTimeout;
	}

	public String getIspId() {
		return ispId;
	}

	public int getPtime() {
		return ptime;
	}

	public long getServerTime() {
		return serverTime;
	}

	public String getSipAddress() {
		return sipAddress;
	}

	public int getSipPublishTimeout() {
		return sipPublishTimeout;
	}

	public String getTcpAddress() {
		return tcpAddress;
	}

	public int getUdpProbeTimeout() {
		return udpProbeTimeout;
	}

	public int getUpBandWidth() {
		return upBandWidth;
	}

	public String toString() {
		return "FetchConfigVO[serverTime=" + serverTime +
		       ", apiAddress=" + apiAddress + ", tcpAddress=" + tcpAddress +
		       ", udpProbeTimeout=" + udpProbeTimeout + ", dtmfType=" + dtmfType +
		       ", sipAddress=" + sipAddress + ", httpTimeout=" + httpTimeout +
		       ", sipPublishTimeout=" + sipPublishTimeout + ", ispId=" + ispId +
		       ", enableSinglePort=" + enableSinglePort + ", ptime=" + ptime +
		       ", upBandWidth=" + upBandWidth + ", annexb=" + annexb +
		       ", accessPointConfig=" + accessPointConfig + 
		    "]";
	}

	/**
	 * Every scalar key is required. A missing key, a wrong type, or a body that is not JSON throws
	 * JSONException, so a successful parse never keeps a field default.
	 */
	public static FetchConfigVO fromJson(String body) throws JSONException {
		JSONObject json = new JSONObject(body);
		
		FetchConfigVO fetchConfig = new FetchConfigVO();
		
		fetchConfig.serverTime = json.getLong("serverTime");
		fetchConfig.apiAddress = json.getString("apiAddress");
		fetchConfig.tcpAddress = json.getString("tcpAddress");
		fetchConfig.udpProbeTimeout = json.getInt("udpProbeTimeout");
		fetchConfig.dtmfType = json.getString("dtmfType");
		fetchConfig.sipAddress = json.getString("sipAddress");
		fetchConfig.httpTimeout = json.getInt("httpTimeout");
		fetchConfig.sipPublishTimeout = json.getInt("sipPublishTimeout");
		fetchConfig.ispId = json.getString("ispId");
		fetchConfig.enableSinglePort = json.getString("enableSinglePort");
		fetchConfig.ptime = json.getInt("ptime");
		fetchConfig.upBandWidth = json.getInt("upBandWidth");
		fetchConfig.annexb = json.getString("annexb");
		
		// The access-point list is optional, but an entry without calleePrefix throws inside
		// AccessPointConfig.fromJson and fails the whole parse.
		JSONArray jsonArray = json.optJSONArray("accessPointConfig");
		if(jsonArray != null) {
			for(int i =0; i < jsonArray.length(); i++) {
				AccessPointConfig accessPointConfig = AccessPointConfig.fromJson(jsonArray.getJSONObject(i));
				fetchConfig.accessPointConfig.add(accessPointConfig);
			}
		}
		return fetchConfig;
	}
}
