package com.pririvan.tkmob.adsource.bitlabs;

import com.pririvan.tkmob.core.TkMobProvider;

public class BitlabsManager {


    private BitlabsManager() {
    }

    public static BitlabsManager getInstance() {
        return BitlabsManager.InstanceHolder.INSTANCE;
    }

    private static final class InstanceHolder {
        private static final BitlabsManager INSTANCE = new BitlabsManager();
    }

    /**
     * Nothing guards against repeat calls, so each call runs both steps again. The uid is passed
     * through unchanged.
     */
    public void init(String uid) {
        String apiToken = "YOUR_BITLABS_APP_TOKEN";
        ai.bitlabs.sdk.OooO00o_2.OooO0O0_2 bitlabs = ai.bitlabs.sdk.OooO00o_2.OooO0o;
        bitlabs.OooO0o(TkMobProvider.get(), apiToken, uid);
        bitlabs.OooOO0O(TkMobProvider.get());
    }
}
