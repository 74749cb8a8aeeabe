/*
 * Initialises the BitLabs SDK for a user id and immediately opens its offer wall, both with the
 * application context from TkMobProvider; the singleton holds no state, so each init call repeats
 * both steps.
 */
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

    public void init(String uid) {
        String apiToken = "YOUR_BITLABS_APP_TOKEN";
        ai.bitlabs.sdk.BitLabs bitlabs = ai.bitlabs.sdk.BitLabs.INSTANCE;
        bitlabs.init(TkMobProvider.get(), apiToken, uid);
        bitlabs.launchOfferWall(TkMobProvider.get());
    }
}
