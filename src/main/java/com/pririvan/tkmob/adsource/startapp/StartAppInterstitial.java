/*
 * Adapts a StartApp interstitial to the FullScreenAdapter contract, acting as both its load
 * listener and its display listener. load creates a new StartAppAd and calls loadAd(this), so
 * onReceiveAd or onFailedToReceiveAd clears the loading flag and reports to the stored
 * InterstitialAdCallback. show works only once isReady() holds, and it passes this to showAd;
 * after that, adDisplayed, adClicked, adHidden and adNotDisplayed drive the open, click and close
 * events. The loading, shown and clicked flags are shared across these callbacks. release drops
 * both the ad and the listener, so later events reach no one.
 */
package com.pririvan.tkmob.adsource.startapp;

import AdListenerHolder.InterstitialAdCallback;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.pririvan.tkmob.core.api.FullScreenAdapter;
import com.pririvan.tkmob.core.util.Logger;
import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

public class StartAppInterstitial extends FullScreenAdapter implements AdEventListener, AdDisplayListener {

    private InterstitialAdCallback listener;

    /**
     * Volatile, so a write to these flags is seen by reads on other threads.
     */
    private volatile boolean loading = false;
    private volatile boolean shown = false;
    private StartAppAd interstitialAd;
    /**
     * Gate for adClicked: set true by onReceiveAd and adDisplayed, cleared by load and after a
     * click is forwarded.
     */
    private boolean clicked = false;


    @Override
    public void release() {
        this.interstitialAd = null;
        this.listener = null;
    }

    @Override
    public boolean isReady() {
        return interstitialAd != null && interstitialAd.isReady();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    /**
     * Returns the shown flag, which is true only between adDisplayed and the next adHidden,
     * adNotDisplayed, onFailedToReceiveAd or onReceiveAd.
     */
    @Override
    public boolean isLoaded() {
        return shown;
    }


    /**
     * Returns false without touching the ad when it is not ready; true only means showAd was
     * called, not that the ad was displayed.
     */
    @Override
    public boolean show(Activity activity) {
        if (!isReady()) {
            Logger.warn("StartApp, Interstitial showAd is not loadAd");
            return false;
        }
        interstitialAd.showAd(this);

        return true;
    }


    @Override
    public void load(Context context, InterstitialAdCallback callback, Bundle extras) {
        // Both early returns keep the previous listener and send nothing to callback.
        if (isReady()) {
            Logger.warn("StartApp, Interstitial is loadAd");
            return;
        }

        if (isLoading()) {
            Logger.warn("StartApp, Interstitial is loading");
            return;
        }

        clicked = false;

        loading = true;

        this.listener = callback;


        Logger.debug("StartApp, load Interstitial Ad");

        // Each load replaces any earlier StartAppAd held in this field.
        interstitialAd = new StartAppAd(context);
        interstitialAd.loadAd(this);

    }


    // Only the first click after an ad is received or displayed is forwarded

    @Override
    public void adClicked(Ad ad) {
        Logger.debug("StartApp,Interstitial adClicked");
        if (listener != null && clicked) {
            listener.onAdClicked();
            clicked = false;
        }

    }

    @Override
    public void adDisplayed(Ad ad) {
        clicked = true;
        shown = true;
        Logger.debug("StartApp,Interstitial adDisplayed");
        if (listener != null) {
            listener.onAdOpened();
        }


    }

    @Override
    public void adHidden(Ad ad) {
        shown = false;
        Logger.debug("StartApp,Interstitial adHidden");
        if (listener != null) {
            listener.onAdClosed();
        }

    }

    /**
     * A failed display is reported as onAdClosed, so callers take their close path whether or not
     * the ad showed.
     */
    @Override
    public void adNotDisplayed(Ad ad) {
        shown = false;
        Logger.debug("StartApp,Interstitial adNotDisplayed: " + ad.getErrorMessage());
        if (listener != null) {
            listener.onAdClosed();
        }
    }

    @Override
    public void onFailedToReceiveAd(Ad ad) {
        shown = false;
        loading = false;
        Logger.debug("StartApp,Interstitial onFailedToReceiveAd: " + ad.getErrorMessage());
        if (listener != null) {
            listener.onLoadFailed(StartAppConfig.NAME, ad.getErrorMessage());
        }
    }

    @Override
    public void onReceiveAd(Ad ad) {
        shown = false;
        loading = false;
        clicked = true;
        Logger.debug("StartApp,Interstitial onReceiveAd");
        if (listener != null) {
            listener.onLoadSuccess(StartAppConfig.NAME);
        }
    }
}
