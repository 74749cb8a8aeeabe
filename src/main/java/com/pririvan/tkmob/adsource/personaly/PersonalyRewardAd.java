/*
 * Shows a Personaly offer wall for a click id through one shared instance. If
 * AdSdk.isInitialized() is true, loadAd sends the click id straight to trackClick. Otherwise it
 * initializes AdSdk with the activity and calls trackClick from the success callback, or passes
 * the failure message to onError. trackClick puts the click id under "pub_click_id" in the params,
 * registers callbacks and calls show.
 */
package com.pririvan.tkmob.adsource.personaly;

import AdListenerHolder.AdCallback;

import android.app.Activity;

import app.callbacks.BaseCallbacks;

import java.util.HashMap;
import java.util.Map;

import ly.persona.sdk.AdSdk;
import ly.persona.sdk.OfferWallAd;

public class PersonalyRewardAd {

    /**
     * InstanceHolder is loaded on the first call, so the instance is built lazily, and JVM class
     * initialization creates it only once even across threads.
     */
    public static PersonalyRewardAd getInstance() {
        return InstanceHolder.instance;
    }

    private void trackClick(String clickId, AdCallback callback) {

        Map<String, String> extras = new HashMap<>();
        extras.put("pub_click_id", clickId);

        OfferWallAd offerWallAd = OfferWallAd.getInstance("YOUR_PERSONALY_OFFERWALL_PLACEMENT_ID");
        // onCreate and onStop both call onFinish, so a single shown offer wall can deliver
        // onFinish to the caller twice.
        offerWallAd.setCallback(new BaseCallbacks() {
            @Override
            public void onStop() {
                if (null != callback) {
                    callback.onFinish();
                }
            }

            @Override
            public void onError(Throwable e) {
                if (callback != null) {
                    callback.onError(e.getMessage());
                }

            }

            @Override
            public void onCreate() {
                if (callback != null) {
                    callback.onFinish();
                }
            }
        })
                .setParams(extras)
                .show();
    }


    /**
     * The activity is used only when the SDK still needs to be initialized.
     */
    public void loadAd(Activity activity, String clickId, AdCallback callback) {
        if (AdSdk.isInitialized()) {
            trackClick(clickId, callback);
        } else {
            // clickId is handed to AdSdk.core.setUserId only on this path, before initWithCallback
            // runs.
            AdSdk.core.setUserId(clickId);
            AdSdk.initWithCallback(activity, "YOUR_PERSONALY_APP_HASH", new AdSdk.InitCallback() {
                @Override
                public void onSuccess() {

                    trackClick(clickId, callback);

                }

                @Override
                public void onFailure(Throwable e) {
                    if (callback != null) {
                        callback.onError(e.getMessage());
                    }

                }
            });
        }

    }

    private static final class InstanceHolder {
        private static final PersonalyRewardAd instance = new PersonalyRewardAd();
    }
}
