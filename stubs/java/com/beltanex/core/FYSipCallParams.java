/* Stand-in for the SIP/media engine (native core) behind com.beltanex.core: plain Java, called members only. */
package com.beltanex.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class FYSipCallParams {
    private boolean videoEnabled;
    private boolean lowBandwidth;
    private int audioBandwidth;
    final Map<String, String> headers = new LinkedHashMap<>();

    FYSipCallParams() {
    }

    FYSipCallParams(FYSipCallParams from) {
        if (from != null) {
            videoEnabled = from.videoEnabled;
            lowBandwidth = from.lowBandwidth;
            audioBandwidth = from.audioBandwidth;
            headers.putAll(from.headers);
        }
    }

    public void setVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
    }

    public boolean getVideoEnabled() {
        return videoEnabled;
    }

    public void enableLowBandwidth(boolean enable) {
        lowBandwidth = enable;
    }

    public boolean isLowBandwidthEnabled() {
        return lowBandwidth;
    }

    public void setAudioBandwidth(int bandwidth) {
        audioBandwidth = bandwidth;
    }

    public void addCustomHeader(String name, String value) {
        headers.put(name, value);
    }

    public String getCustomHeader(String name) {
        return headers.get(name);
    }
}
