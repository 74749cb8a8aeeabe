/*
 * Drives one Appnext interstitial at a time. load builds and configures a new Interstitial with
 * this object as all five SDK callbacks, show displays it, and the callbacks update the flags and
 * forward events to the stored InterstitialAdCallback. adLoaded records the load time that isReady
 * checks, and onAdClosed sets closed, which keeps isReady false until the next load. load is
 * skipped while isReady or isLoading holds, and any earlier interstitial is destroyed before a new
 * one is made.
 */
package com.pririvan.tkmob.adsource.appnext;

import AdListenerHolder.InterstitialAdCallback;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.appnext.ads.interstitial.Interstitial;
import com.appnext.core.AppnextAdCreativeType;
import com.appnext.core.callbacks.OnAdClicked;
import com.appnext.core.callbacks.OnAdClosed;
import com.appnext.core.callbacks.OnAdError;
import com.appnext.core.callbacks.OnAdLoaded;
import com.appnext.core.callbacks.OnAdOpened;
import com.pririvan.tkmob.core.api.FullScreenAdapter;
import com.pririvan.tkmob.core.util.Logger;
import com.pririvan.tkmob.core.util.TkMobUtils;

import java.util.Date;

/**
 * Adapts Appnext interstitial callbacks to InterstitialAdCallback. isReady requires an interstitial whose
 * load time passes TkMobUtils.isWithin3Hours.
 */
public class AppNextInterstitialAdapter extends FullScreenAdapter implements OnAdError,
        OnAdClicked, OnAdClosed, OnAdLoaded, OnAdOpened {

    private Interstitial interstitial;
    private InterstitialAdCallback listener;
    // Lets only one click be reported per loaded or opened ad
    private boolean ready = false;

    /**
     * Set by adOpened and cleared by load, adError, adLoaded and onAdClosed; isLoaded returns it.
     */
    private volatile boolean showing = false;
    private volatile boolean loading = false;
    /**
     * Set by onAdClosed and cleared by load; while it is set, isReady is false, so a closed
     * interstitial is not shown again.
     */
    private volatile boolean closed = false;
    /**
     * Wall-clock milliseconds set in adLoaded and passed to TkMobUtils.isWithin3Hours by isReady.
     */
    private long loadTimeMillis;

    public AppNextInterstitialAdapter() {
    }

    /**
     * Destroys the interstitial and drops references. Callbacks that arrive afterwards find no
     * listener and are not forwarded.
     */
    @Override
    public void release() {
        listener = null;
        if (interstitial != null) {
            interstitial.destroy();
        }
        interstitial = null;
    }

    @Override
    public boolean isReady() {
        // Fails if any one of three conditions fails: there is no interstitial, it has been
        // closed, or the load time is rejected by TkMobUtils.isWithin3Hours.
        return interstitial != null && !closed && TkMobUtils.isWithin3Hours(loadTimeMillis);
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public boolean isLoaded() {
        // True only between adOpened and the next close, error or load.
        return showing;
    }

    @Override
    public boolean show(Activity activity) {
        if (!isReady()) {
            Logger.warn("AppNextInterstitialAdapter, is not loaded");
            return false;
        } else {
            // The outcome of showAd is not checked; true means only that the call was made.
            interstitial.showAd();
            return true;
        }
    }

    @Override
    public void load(Context context, InterstitialAdCallback listener, Bundle params) {
        // A ready or pending ad is kept, and this call is dropped without storing its listener.
        if (isReady()) {
            Logger.warn(" AppNextInterstitialAdapter,  is loadAd");
            return;
        }
        if (isLoading()) {
            Logger.warn(" AppNextInterstitialAdapter,  is loading");
            return;
        }

        Logger.warn(" AppNextInterstitialAdapter, start load Ad");
        this.listener = listener;

        // Flags are reset before the request, so state from the previous ad cannot leak into the
        // new one.
        showing = false;
        closed = false;
        loading = true;
        // The previous interstitial is destroyed before it is replaced.
        if (interstitial != null) {
            interstitial.destroy();
        }
        interstitial = new Interstitial(context, AppnextHelper.getUnitId(params));
        interstitial.setAutoPlay(true);
        // This object receives every callback, so events are handled by method, not by
        // interstitial instance.
        interstitial.setOnAdErrorCallback(this);
        interstitial.setOnAdClickedCallback(this);
        interstitial.setOnAdLoadedCallback(this);
        interstitial.setOnAdOpenedCallback(this);
        interstitial.setOnAdClosedCallback(this);
        interstitial.loadAd();
    }

    @Override
    public void adClicked() {
        if (listener != null && ready) {
            ready = false;
            listener.onAdClicked();
        }
    }

    @Override
    public void adError(String error) {
        Logger.warn("AppNextInterstitialAdapter,  adError: " + error);
        // All activity flags are cleared, and the failure is reported through onLoadFailed
        // whatever stage it came from.
        loading = false;
        showing = false;
        ready = false;
        if (listener != null) {
            listener.onLoadFailed(AppnextHelper.NETWORK_NAME, error);
        }
    }

    @Override
    public void adLoaded(String s, AppnextAdCreativeType appnextAdCreativeType) {
        Logger.debug("AppNextInterstitialAdapter, adLoaded s：" + s);
        loading = false;
        showing = false;
        ready = true;
        // Starts the age that isReady measures; a later reload resets it.
        loadTimeMillis = new Date().getTime();
        if (listener != null) {
            listener.onLoadSuccess(AppnextHelper.NETWORK_NAME);
        }
    }

    @Override
    public void adOpened() {
        loading = false;
        showing = true;
        // ready is set again on open, so one click during display is forwarded.
        ready = true;
        Logger.debug("AppNextInterstitialAdapter, onAdOpened");
        if (listener != null) {
            listener.onAdOpened();
        }
    }

    @Override
    public void onAdClosed() {
        Logger.debug("AppNextInterstitialAdapter, onAdClosed");
        loading = false;
        showing = false;
        // Marks this interstitial as used, which makes isReady false until load creates a new one.
        closed = true;
        ready = false;
        if (listener != null) {
            listener.onAdClosed();
        }
    }
}
