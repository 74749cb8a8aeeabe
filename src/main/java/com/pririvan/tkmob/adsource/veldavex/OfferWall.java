/*
 * Opens a VeldaVex offer wall for a user through a single shared instance. openOfferWall sets up
 * the VeldaVex SDK and its offer wall, then registers a listener whose callbacks capture the start
 * time and the caller's AdCallback. onStop opens the wall after a delay, onError passes on the
 * message, and onStart and onComplete each call onFinish.
 */
package com.pririvan.tkmob.adsource.veldavex;

import AdListenerHolder.AdCallback;
import com.pririvan.tkmob.core.util.Logger;
import com.pririvan.tkmob.core.util.TkMobUtils;

import android.app.Activity;

import com.veldavex.sdk.VeldaVexSdk;
import app.location.LocationListener;

public class OfferWall {
    public static OfferWall getInstance() {
        return SingletonHolder.instance;
    }

    public void openOfferWall(Activity ctx, String userId, final AdCallback callback) {
        final long startTs = System.currentTimeMillis();
        // Each call sets up the SDK again with the given user id, and registers a new listener
        // below that captures this call's start time and callback.
        VeldaVexSdk.getInstance().init("YOUR_APP_ID", "YOUR_SECRET_KEY", userId);

        com.veldavex.sdk.sdk.OfferWall.getInstance().init(ctx);
        com.veldavex.sdk.sdk.OfferWall.getInstance().setListener(new LocationListener(){
            @Override
            public void onLocation(double v, double v1) {
                Logger.debug("ToroOfferWall, onOTOfferWallCredited v: " + v + " v1:" + v1);
            }

            @Override
            public void onStop() {
                Logger.debug("ToroOfferWall, onOTOfferWallInitSuccess");
                // open the offer wall no sooner than 3 s after the request started
                long exec = 3000 - (System.currentTimeMillis() - startTs);
                // Delay example: onStop arriving 1200 ms after startTs gives 3000 − 1200 = 1800
                // ms. At 4000 ms it gives −1000, which is clamped to 0.
                if (exec <= 0) exec = 0;
                TkMobUtils.runDelayed(() -> openWall(ctx), exec);
            }

            private void openWall(Activity ctx) {
                com.veldavex.sdk.sdk.OfferWall.getInstance().openWall(ctx);
            }

            @Override
            public void onError(String s) {
                Logger.warn("ToroOfferWall, onOTOfferWallInitFail: " + s);
                // onOTOfferWallInitFail - when the offer wall failed to initialise
                if (callback != null) {
                    callback.onError(s);
                }
            }

            @Override
            public void onStart() {
                Logger.debug("ToroOfferWall, onOTOfferWallClosed");
                // onOTOfferWallClosed - when offer wall closed
                if (callback != null) {
                    // onStart and onComplete both report onFinish, so one callback may receive it
                    // twice.
                    callback.onFinish();
                }
            }

            @Override
            public void onComplete() {
                Logger.debug("ToroOfferWall, onOTOfferWallOpened");
                // onOTOfferWallOpened - when offer wall opened
                if (callback != null) {
                    callback.onFinish();
                }
            }
        });
    }

    /**
     * The instance is created once, when getInstance first touches this holder, through the JVM's
     * class initialization.
     */
    private static final class SingletonHolder {
        private static final OfferWall instance = new OfferWall();
    }
}
