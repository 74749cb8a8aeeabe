/*
 * Adapts a Facebook Audience Network InterstitialAd to the FullScreenAdapter contract. load
 * creates the ad and sets loading, then initialises the SDK if needed. After that, loadAdInternal
 * starts the request with the shared adListener, whose callbacks update the flags and forward
 * events to the saved InterstitialAdCallback. isReady may drop a stale ad as a side effect.
 * release destroys the ad and detaches the callback, so later SDK events are not forwarded.
 */
package com.pririvan.tkmob.adsource.facebook;

import AdListenerHolder.InterstitialAdCallback;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.pririvan.tkmob.core.api.FullScreenAdapter;
import com.pririvan.tkmob.core.util.Logger;

public class FacebookInterstitialAd extends FullScreenAdapter {

    private InterstitialAd interstitialAd;
    private volatile boolean loading = false;
    private volatile boolean shown = false;
    private InterstitialAdCallback callback;
    /**
     * Set when the ad is displayed and cleared by the first click, a dismissal or an error, so at
     * most one click is forwarded per display.
     */
    private boolean clickable = false;

    /**
     * When the SDK is already initialised the callback runs synchronously inside load; otherwise
     * it runs from the SDK's init listener.
     */
    private void initSdk(Context context, Bundle config, FacebookInitCallback callback) {
        if (AudienceNetworkAds.isInitialized(context)) {
            callback.onInitialized();
            return;
        }


        // Debug and test-ad settings are applied only on the first init, since an initialised SDK
        // returns above.
        if (FacebookAdHelper.isTestMode(config)) {
            AdSettings.turnOnSDKDebugger(context);
            AdSettings.setDebugBuild(true);
            AdSettings.setTestAdType(AdSettings.TestAdType.IMG_16_9_APP_INSTALL);
        }

        AudienceNetworkAds
                .buildInitSettings(context)
                .withInitListener(initResult -> notifyInitialized(callback, initResult))
                .initialize();

    }

    /**
     * Ignores initResult, so the ad request is made whether or not initialisation succeeded.
     */
    private static void notifyInitialized(FacebookInitCallback callback, AudienceNetworkAds.InitResult initResult) {
        callback.onInitialized();
    }

    @Override
    public void release() {
        loading = false;
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
        callback = null;
    }

    /**
     * Has a side effect: unless a load is running, it discards an ad that is unloaded or
     * invalidated, forcing a fresh one on the next load.
     */
    @Override
    public boolean isReady() {
        boolean r = interstitialAd != null && interstitialAd.isAdLoaded() &&
                !interstitialAd.isAdInvalidated();
        if (!r && !loading) {
            interstitialAd = null;
        }
        return r;
    }

    @Override
    public boolean isLoading() {
        return this.loading;
    }

    @Override
    public boolean isLoaded() {
        return shown;
    }

    @Override
    public boolean show(Activity activity) {
        // Repeats the readiness test inline instead of calling isReady, so a failed check here
        // does not discard the ad; the result is whatever the SDK's show returns.
        if (interstitialAd != null && interstitialAd.isAdLoaded() &&
                !interstitialAd.isAdInvalidated()) {
            return interstitialAd.show();
        } else {
            Logger.warn("Facebook,Interstitial showAd isAdLoaded: false");
            return false;
        }
    }

    @Override
    public void load(Context context, InterstitialAdCallback listener, Bundle config) {

        if (isReady()) {
            Logger.warn("Facebook, Interstitial is loadAd");
            return;
        }

        if (isLoading()) {
            Logger.warn("Facebook, Interstitial is loading");
            return;
        }

        // The listener and ad are set before init finishes. The deferred load uses whatever
        // interstitialAd is current then, and is skipped if release cleared it. loading is set
        // here already, so a second load during init is blocked too.
        this.callback = listener;
        String placementId = FacebookAdHelper.getPlacementId(config);
        interstitialAd = new InterstitialAd(context, placementId);

        loading = true;


        initSdk(context, config, () -> loadAdInternal());

    }

    /**
     * If release ran during init, loading stays false as release left it, and nothing is
     * requested.
     */
    private void loadAdInternal() {
        if (interstitialAd != null) {
            Logger.debug("Facebook, load Interstitial Ad");
            loading = true;
            interstitialAd.loadAd(interstitialAd
                    .buildLoadAdConfig()
                    .withAdListener(adListener)
                    .build());
        } else {
            Logger.warn("Facebook, can not Interstitial loadAd");
        }
    }

    /**
     * One listener instance serves every ad this adapter creates, and its callbacks write the
     * adapter's flags directly.
     */
    private InterstitialAdListener adListener = new InterstitialAdListener() {
        @Override
        public void onInterstitialDisplayed(Ad ad) {
            loading = false;
            // Display ends any loading state, makes isLoaded true and arms click forwarding for
            // this display.
            clickable = true;
            shown = true;
            Logger.debug("Facebook,Interstitial onInterstitialDisplayed");
            if (callback != null) {
                callback.onAdOpened();
            }
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            loading = false;
            clickable = false;
            shown = false;
            Logger.debug("Facebook,Interstitial onInterstitialDismissed");
            if (callback != null) {
                callback.onAdClosed();
            }
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            // Errors from any stage, including after display, reach the callback as load failures
            // tagged with the platform name.
            loading = false;
            clickable = false;
            shown = false;
            Logger.warn("Facebook,Interstitial onError: " + adError.getErrorMessage());
            if (callback != null) {
                callback.onLoadFailed(FacebookAdHelper.platformName, adError.getErrorMessage());
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            Logger.debug("Facebook,Interstitial onAdLoadSuccess");
            loading = false;
            shown = false;
            if (callback != null) {
                callback.onLoadSuccess(FacebookAdHelper.platformName);
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
            Logger.debug("Facebook,Interstitial onAdClicked");
            if (callback != null && clickable) {
                callback.onAdClicked();
                clickable = false;
            }
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            // An impression also ends the loading state, as display does.
            loading = false;
            Logger.debug("Facebook,Interstitial onLoggingImpression");
        }
    };

}
