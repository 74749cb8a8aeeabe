package com.pririvan.tkmob.adsource.personaly;

import AdListenerHolder.AdCallback;

import android.app.Activity;

import app.callbacks.BaseCallbacks;

import java.util.HashMap;
import java.util.Map;

import ly.persona.sdk.OooOO0O_2;
import ly.persona.sdk.OooOO0_2;

/**
 * This is a lazy singleton. InstanceHolder is initialized on the first getInstance call, and the
 * JVM makes that initialization thread-safe.
 */
public class PersonalyRewardAd {

    public static PersonalyRewardAd getInstance() {
        return InstanceHolder.instance;
    }

    private void trackClick(String clickId, AdCallback callback) {

        Map<String, String> extras = new HashMap<>();
        // The key here is "pub_click_id", not "clickId" as in PersonalyAdLauncher.
        extras.put("pub_click_id", clickId);

        OooOO0_2 offerWallAd = OooOO0_2.OooOooo("YOUR_PERSONALY_OFFERWALL_PLACEMENT_ID");
        offerWallAd.OooOo0o(new BaseCallbacks() {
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

            // onCreate and onStop both call onFinish, so the callback can see it twice for one
            // offer wall.
            @Override
            public void onCreate() {
                if (callback != null) {
                    callback.onFinish();
                }
            }
        })
                .OooOoO(extras)
                .OooOoo0();
    }


    public void loadAd(Activity activity, String clickId, AdCallback callback) {
        if (OooOO0O_2.OooOO0O()) {
            trackClick(clickId, callback);
        } else {
            // clickId is handed to OooOO0O_2.OooO0OO_4.OooOo0O only on this path, before OooOO0
            // runs.
            OooOO0O_2.OooO0OO_4.OooOo0O(clickId);
            OooOO0O_2.OooOO0(activity, "YOUR_PERSONALY_APP_HASH", new OooOO0O_2.OooO0o_2() {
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
