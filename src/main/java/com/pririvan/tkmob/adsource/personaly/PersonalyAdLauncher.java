/*
 * Shows a Personaly app-wall ad tied to a click id and reports the outcome through an AdCallback.
 * show first checks OooOO0O_2.OooOO0O(). When that returns false, it calls OooOO0O_2.OooOO0 with
 * the context and a listener: success runs showAdWithClickId, and failure passes the exception
 * message to onError. showAdWithClickId gets the ad for the placement, attaches callbacks, adds
 * the click id as an extra and starts it with OooOoo0.
 */
package com.pririvan.tkmob.adsource.personaly;

import AdListenerHolder.AdCallback;

import android.content.Context;

import app.callbacks.BaseCallbacks;

import com.pririvan.tkmob.core.util.Logger;

import java.util.HashMap;
import java.util.Map;

import ly.persona.sdk.OooO00o_2;
import ly.persona.sdk.OooOO0O_2;

public class PersonalyAdLauncher {

    /**
     * The context is used only on the branch that calls OooOO0, not when OooOO0O() already returns
     * true.
     */
    public static void show(Context context, String clickId, AdCallback callback) {
        if (OooOO0O_2.OooOO0O()) {

            showAdWithClickId(clickId, callback);

        } else {
            OooOO0O_2.OooOO0(context, "YOUR_PERSONALY_APP_HASH", new OooOO0O_2.OooO0o_2() {
                @Override
                public void onSuccess() {
                    showAdWithClickId(clickId, callback);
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

    private static void showAdWithClickId(String clickId, AdCallback callback) {
        final OooO00o_2 appWallAd = OooO00o_2.OoooOOO("YOUR_PERSONALY_APPWALL_PLACEMENT_ID");
        // When OooOOOO() is true and a callback exists, the caller gets onFinish at once and
        // nothing else is called on the ad.
        if (appWallAd.OooOOOO() && callback != null) {
            callback.onFinish();
            return;
        }
        Map<String, String> extras = new HashMap<>();
        extras.put("clickId", clickId);

        // The callbacks and extras are set through the chain, and OooOoo0 is called last.
        appWallAd
                .OooOo0o(new BaseCallbacks() {
                    @Override
                    public void onStart() {
                        Logger.debug("show:::: onAdClicked ");
                    }

                    // onStop and onError both notify the caller first, then call OooOo00 on the
                    // same ad instance.
                    @Override
                    public void onStop() {
                        if (null != callback) {
                            callback.onFinish();
                        }
                        appWallAd.OooOo00();
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (callback != null) {
                            callback.onError(e.getMessage());
                        }
                        appWallAd.OooOo00();
                    }
                })
                .OooOoO(extras)
                .OooOoo0();
    }

}
