/*
 * Wraps an InMobi interstitial behind the FullScreenAdapter contract. load creates a new
 * InMobiInterstitial bound to an inner listener and starts the request, and show plays the ad once
 * the SDK reports it ready. The listener's SDK callbacks update three volatile flags that the
 * outer methods read, and forward events to the InterstitialAdCallback stored by load. show
 * returns false until a load has completed. isLoaded reports the showing flag, which is true from
 * the displayed callback until dismissal.
 */
package com.pririvan.tkmob.adsource.inmobi;

import AdListenerHolder.InterstitialAdCallback;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.pririvan.tkmob.core.api.FullScreenAdapter;
import com.pririvan.tkmob.core.util.Logger;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.ads.listeners.InterstitialAdEventListener;

import java.util.Map;

public class InMobiInterstitialAdapter extends FullScreenAdapter {
    /**
     * Replaced on each load that passes its guards. release only drops the reference, which makes
     * isReady false until the next load.
     */
    private InMobiInterstitial interstitial;
    private InterstitialAdCallback callback;
    /**
     * These flags are volatile so that writes made in the listener callbacks are visible to
     * callers of isLoading and isLoaded on other threads.
     */
    private volatile boolean showing = false;
    private volatile boolean loading = false;
    /**
     * Set on load success and on display, and cleared by the first click, so onAdClicked reaches
     * the callback at most once per load or display.
     */
    private volatile boolean awaitingClick = false;

    @Override
    public void release() {
        interstitial = null;
    }

    @Override
    public boolean isReady() {
        // Delegates to the SDK's own readiness, so an interstitial that was created but has not
        // finished loading counts as not ready.
        return interstitial != null && interstitial.isReady();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public boolean isLoaded() {
        return showing;
    }

    @Override
    public boolean show(Activity activity) {
        if (!isReady()) {
            Logger.warn("InMobi, showAd Interstitial is not Loaded");
            return false;
        }
        interstitial.show();
        return true;
    }

    @Override
    public void load(Context context, InterstitialAdCallback listener, Bundle serverExtras) {
        // A load call made while an ad is ready or still loading is logged and ignored. The
        // listener passed to that call is not stored, so events keep going to the earlier caller's
        // callback.
        if (isReady()) {
            Logger.warn("InMobi, Interstitial is loadAd");
            return;
        }
        if (isLoading()) {
            Logger.warn("InMobi, Interstitial is loading");
            return;
        }
        InMobiHelper.initialize(context, serverExtras);

        // Set before the request starts so that a repeated load hits the guard above. It is
        // cleared by load success, load failure, display and display failure.
        loading = true;
        callback = listener;
        long placementId = InMobiHelper.getPlacementId(serverExtras);
        // Each accepted load builds a new listener and a new interstitial, and the previous
        // instance is no longer referenced.
        InterstitialListener ism = new InterstitialListener();
        interstitial = new InMobiInterstitial(context, placementId, ism);

        Logger.debug("InMobi, Interstitial load interstitial");
        interstitial.load();
    }

    private class InterstitialListener extends InterstitialAdEventListener {
        @Override
        public void onAdLoadSucceeded(InMobiInterstitial interstitialAd) {
            Logger.debug("InMobi," + "Interstitial onAdLoadSucceeded");
            loading = false;
            showing = false;
            awaitingClick = true;
            if (callback != null) {
                callback.onLoadSuccess(InMobiHelper.sourceName);
            }
        }

        @Override
        public void onAdDismissed(InMobiInterstitial interstitialAd) {
            Logger.debug("InMobi," + "Interstitial onAdDismissed");
            showing = false;
            if (callback != null) {
                callback.onAdClosed();
            }
        }

        @Override
        public void onAdDisplayFailed(InMobiInterstitial interstitialAd) {
            // A display failure is reported as onAdClosed, so the caller sees the same event as
            // after a normal dismissal.
            Logger.debug("InMobi," + "Interstitial onAdDisplayFailed");
            loading = false;
            showing = false;
            if (callback != null) {
                callback.onAdClosed();
            }
        }

        @Override
        public void onAdDisplayed(InMobiInterstitial interstitialAd) {
            Logger.debug("InMobi," + "Interstitial onAdDisplayed");
            loading = false;
            awaitingClick = true;
            showing = true;
            if (callback != null) {
                callback.onAdOpened();
            }
        }

        @Override
        public void onAdClicked(InMobiInterstitial interstitialAd, Map<Object, Object> HashMap) {
            Logger.debug("InMobi," + "Interstitial onAdClicked");
            // Example: after load success sets awaitingClick, the first click clears it and is
            // reported. A second click during the same display is only logged.
            if (callback != null && awaitingClick) {
                awaitingClick = false;
                callback.onAdClicked();
            }
        }

        @Override
        public void onAdLoadFailed(InMobiInterstitial interstitialAd, InMobiAdRequestStatus status) {
            // The SDK's status message is passed to onLoadFailed as the failure reason.
            Logger.warn("InMobi,Interstitial onAdLoadFailed: " + status.getMessage());
            loading = false;
            awaitingClick = false;
            showing = false;
            if (callback != null) {
                callback.onLoadFailed(InMobiHelper.sourceName, status.getMessage());
            }
        }
    }
}
