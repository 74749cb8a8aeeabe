/*
 * Wraps one SDK interstitial for the caller. load() stores the callback, builds the SDK
 * interstitial with this object as its listener and starts loading. The SDK callbacks then update
 * the loading and showing flags and forward each event to the stored callback. show() goes ahead
 * only once isReady() sees a loaded ad. release() drops both references, so any later callback
 * finds a null listener and only logs.
 */
package com.pririvan.tkmob.adsource.adfalcon;

import AdListenerHolder.InterstitialAdCallback;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.pririvan.tkmob.core.api.FullScreenAdapter;
import com.pririvan.tkmob.core.util.Logger;

/**
 * Bridges this SDK's interstitial callbacks to the caller's InterstitialAdCallback. It registers itself as
 * the SDK listener, so all callbacks arrive on this instance.
 */
public class AdfalconInterstitialAd extends FullScreenAdapter implements com.briletix.adfalcon.android.sdk.AdFalconInterstitialListener {
    private InterstitialAdCallback listener;
    private com.briletix.adfalcon.android.sdk.AdFalconInterstitial interstitialAd;
    /**
     * Set true by load() and cleared by onLoadAd or onError; while true, a second load() call
     * returns without starting another request.
     */
    private volatile boolean loading = false;
    /**
     * True from onPresentAdScreen until onDismissAdScreen or a load result resets it.
     */
    private volatile boolean showing = false;

    @Override
    public void release() {
        interstitialAd = null;
        listener = null;
    }

    @Override
    public boolean isReady() {
        return interstitialAd != null && interstitialAd.isLoaded();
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
            Logger.warn("Adfalcon, Interstitial showAd is not loadAd");
            return false;
        }
        interstitialAd.showInterstitialAd();
        return true;
    }

    @Override
    public void load(Context context, InterstitialAdCallback listener, Bundle bundle) {
        // The ready check comes before the loading check, and both return before the listener is
        // replaced, so a repeated load() keeps the first caller's callback.
        if (isReady()) {
            Logger.warn("Adfalcon, Interstitial is loadAd");
            return;
        }

        if (isLoading()) {
            Logger.warn("Adfalcon, Interstitial is loading");
            return;
        }

        loading = true;
        this.listener = listener;

        // With a null bundle this requests an empty unit id with test mode off, as AdfalconHelper
        // supplies those defaults.
        interstitialAd = new com.briletix.adfalcon.android.sdk.AdFalconInterstitial(context, AdfalconHelper.getUnitId(bundle), this, AdfalconHelper.isTestEnabled(bundle));
        interstitialAd.loadInterstitialAd();
    }


    //adfalcon
    @Override
    public void onDismissAdScreen(com.briletix.adfalcon.android.sdk.AdFalconInterstitial ad) {
        showing = false;
        Logger.debug("Adfalcon, Interstitial onDismissAdScreen");
        if (listener != null) {
            listener.onAdClosed();
        }
    }

    @Override
    public void onError(com.briletix.adfalcon.android.sdk.AdFalconInterstitial ad,
            com.briletix.adfalcon.android.sdk.constant.AdErrorCode errorCode, String s) {
        // Clearing loading here lets the next load() call start a fresh request after a failure.
        loading = false;
        showing = false;

        Logger.warn("Adfalcon, Interstitial onError: " + errorCode.toString());
        if (listener != null) {
            // The same errorCode text that is logged is passed on as the failure reason.
            listener.onLoadFailed(AdfalconHelper.SOURCE_NAME, errorCode.toString());
        }
    }

    @Override
    public void onLeaveApplication() {
        Logger.debug("Adfalcon, Interstitial onLeaveApplication");
    }

    @Override
    public void onLoadAd(com.briletix.adfalcon.android.sdk.AdFalconInterstitial ad) {
        loading = false;
        showing = false;

        Logger.debug("Adfalcon, Interstitial onLoadAd");
        if (listener != null) {
            listener.onLoadSuccess(AdfalconHelper.SOURCE_NAME);
        }
    }

    @Override
    public void onPresentAdScreen(com.briletix.adfalcon.android.sdk.AdFalconInterstitial ad) {
        showing = true;

        Logger.debug("Adfalcon, Interstitial onPresentAdScreen");
        if (listener != null) {
            listener.onAdOpened();
        }
    }
}
