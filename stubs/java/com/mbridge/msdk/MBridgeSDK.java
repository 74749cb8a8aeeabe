// Stand-in for Mintegral's MBridgeSDK (com.mbridge.msdk): initialisation of the stand-in network.
package com.mbridge.msdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MBridgeSDK {
    public enum PLUGIN_LOAD_STATUS { INITIAL, LOADING, COMPLETED }

    private PLUGIN_LOAD_STATUS status = PLUGIN_LOAD_STATUS.INITIAL;

    public PLUGIN_LOAD_STATUS getStatus() {
        return status;
    }

    public Map<String, String> getMBConfigurationMap(String appId, String appKey) {
        Map<String, String> map = new HashMap<>();
        map.put("appId", appId);
        map.put("appKey", appKey);
        return map;
    }

    /**
     * Unlike the real SDK, the configuration and context are ignored here: the status turns
     * COMPLETED at once, with no network set-up.
     */
    public void init(Map<String, String> configuration, Context context) {
        status = PLUGIN_LOAD_STATUS.COMPLETED;
    }

    public void release() {
        status = PLUGIN_LOAD_STATUS.INITIAL;
    }
}
