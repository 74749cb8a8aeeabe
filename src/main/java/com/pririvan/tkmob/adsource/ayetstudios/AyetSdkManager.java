/*
 * Wraps ayetstudios SDK setup in a lazily created singleton: initSdk starts initialisation with
 * the given app key, and once the user balance is ready it opens the offerwall and signals the
 * AdCallback.
 */
package com.pririvan.tkmob.adsource.ayetstudios;

import AdListenerHolder.AdCallback;

import android.app.Application;

import com.ayetstudios.publishersdk.AyetSdk;
import com.ayetstudios.publishersdk.interfaces.UserBalanceCallback;
import com.ayetstudios.publishersdk.messages.SdkUserBalance;

public class AyetSdkManager {

    public static AyetSdkManager getInstance() {
        return AyetSdkManager.InstanceHolder.INSTANCE;
    }

    private static final class InstanceHolder {
        private static final AyetSdkManager INSTANCE = new AyetSdkManager();
    }

    public void initSdk(Application application, final String appKey, AdCallback callback) {
        AyetSdk.init(application, appKey, new UserBalanceCallback() {
            @Override
            public void userBalanceInitialized(SdkUserBalance sdkUserBalance) {
                // The offerwall opens as soon as init succeeds, before onFinish is called, using a
                // fixed placement name.
                AyetSdk.showOfferwall(application, "totalk-offerwall");
                if (callback != null) {
                    callback.onFinish();
                }
            }

            // Balance updates after init are ignored.
            @Override
            public void userBalanceChanged(SdkUserBalance sdkUserBalance) {

            }

            @Override
            public void initializationFailed() {
                if (callback != null) {
                    callback.onError("failed");
                }
            }
        });

    }
}
