/*
 * Adapts an AppLovin MAX interstitial to FullScreenAdapter, acting as its own MaxAdListener. load
 * creates a new MaxInterstitialAd for the zone id read from params, and the SDK callbacks update
 * the isLoading, isShowing and clickable flags before forwarding events to the listener from the
 * latest load. Load results are posted to the UI thread through TkMobUtils.runOnUiThread, while
 * display and click events are forwarded directly. Readiness is taken from the SDK ad itself.
 */
package com.pririvan.tkmob.adsource.applovin;

import AdListenerHolder.InterstitialAdCallback;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.pririvan.tkmob.core.api.FullScreenAdapter;
import com.pririvan.tkmob.core.util.Logger;
import com.pririvan.tkmob.core.util.TkMobUtils;

public class AppLovinInterstitial extends FullScreenAdapter implements MaxAdListener {

    private InterstitialAdCallback listener;
    private volatile boolean isLoading = false;
    private volatile boolean isShowing = false;
    private MaxInterstitialAd interstitialAd;
    private boolean clickable = false;

    /**
     * These run on the UI thread from the load callbacks and skip the call when listener is null.
     */
    private void notifyLoadFailed(MaxError error) {
        // The field is read once into a local, so the null check and the call use the same
        // reference even if release clears the field in between.
        InterstitialAdCallback l = listener;
        if (l != null) {
            l.onLoadFailed(AppLovinUtils.NETWORK_NAME,error.getMessage());
        }
    }

    private void notifyLoaded() {
        InterstitialAdCallback l = listener;
        if (l != null) {
            l.onLoadSuccess(AppLovinUtils.NETWORK_NAME);
        }
    }

    @Override
    public void release() {
        listener = null;

        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }

    @Override
    public boolean isReady() {
        // Readiness is the SDK ad's own flag, so no load time or expiry is tracked here.
        return interstitialAd != null && interstitialAd.isReady();
    }

    @Override
    public boolean isLoading() {
        return isLoading;
    }

    @Override
    public boolean isLoaded() {
        return isShowing;
    }

    @Override
    public boolean show(Activity activity) {

        // isLoading is cleared before the readiness check, so even a refused show unblocks the
        // next load call.
        isLoading = false;
        if (!isReady()) {
            Logger.warn("AppLovin, InterstitialAd is not loaded");
            return false;
        }

        Logger.warn("AppLovin, InterstitialAd start show");

        interstitialAd.showAd();

        return true;
    }

    @Override
    public void load(Context context, InterstitialAdCallback listener, Bundle params) {

        if (isReady()) {
            Logger.warn(" AppLovin, Interstitial is loadAd, return");
            return;
        }

        if (isLoading()) {
            Logger.warn(" AppLovin, Interstitial is loading, return");
            return;
        }
        String unitId = AppLovinUtils.getZoneId(params);

        isLoading = true;

        Logger.debug(" AppLovin, load interstitial");

        this.listener = listener;

        // The previous ad is destroyed only when it is not on screen; a showing ad is just
        // replaced by the new instance.
        if (interstitialAd != null && !isShowing) {
            interstitialAd.destroy();
        }
        // The cast throws ClassCastException unless the Context passed to load is an Activity.
        interstitialAd = new MaxInterstitialAd(unitId, (Activity) context);
        interstitialAd.setListener(this);
        interstitialAd.loadAd();
    }

    @Override
    public void onAdClicked(final MaxAd ad) {
        Logger.debug("AppLovin,Interstitial adClicked: " + ad.getNetworkName());
        // Only the first click after onAdDisplayed is forwarded, because clickable is consumed
        // here.
        if (listener != null && clickable) {
            clickable = false;
            listener.onAdClicked();
        }
    }

    @Override
    public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
        Logger.debug("AppLovin,Interstitial onAdDisplayFailed error: " + error.getMessage());

        clickable = false;
        isShowing = false;
        if (listener != null) {
            // A display failure reaches the listener as a close event.
            listener.onAdClosed();
        }
    }

    @Override
    public void onAdDisplayed(final MaxAd ad) {
        Logger.debug("AppLovin,Interstitial adDisplayed : " + ad.getNetworkName());
        clickable = true;
        isShowing = true;
        if (listener != null) {
            listener.onAdOpened();
        }
    }

    @Override
    public void onAdHidden(final MaxAd ad) {
        Logger.debug("AppLovin,Interstitial adHidden : " + ad.getNetworkName());
        clickable = false;
        isShowing = false;
        if (listener != null) {
            listener.onAdClosed();
        }
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error) {

        Logger.error("AppLovin InterstitialAd load failed: " + error.getMessage());

        isLoading = false;
        clickable = false;
        isShowing = false;
        TkMobUtils.runOnUiThread(() -> notifyLoadFailed(error));
    }

    @Override
    public void onAdLoaded(final MaxAd ad) {

        Logger.debug("AppLovin InterstitialAd load success:  " + ad.getNetworkName());
        isLoading = false;
        isShowing = false;
        // clickable is left alone on success; only onAdDisplayed arms it.
        TkMobUtils.runOnUiThread(() -> notifyLoaded());


    }

}
