/*
 * Loads a Google Mobile Ads banner view and hands it to a BannerAdCallback once it loads. Each
 * show() call destroys any previous AdView and builds a new one with the unit id from AdmobConfig
 * and a shared AdListener. The listener keeps the loaded flag up to date, and isReady() combines
 * that flag with a live view. The banner is a medium rectangle in merge mode and an anchored
 * adaptive size otherwise.
 */
package com.pririvan.tkmob.adsource.admob;

import AdListenerHolder.BannerAdCallback;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;

import androidx.annotation.NonNull;

import com.pririvan.tkmob.core.api.InterstitialAdapter;
import com.pririvan.tkmob.core.util.Logger;
import com.pririvan.tkmob.core.util.TkMobUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public class AdmobBannerAd extends InterstitialAdapter {
    private AdView adView;
    /**
     * Set true on load success (only when a listener and view exist) or when the ad opens; set
     * false on failure and before each new request.
     */
    private boolean loaded = false;
    private BannerAdCallback listener;

    /**
     * Width in dp is the screen width minus 12 dp of padding, divided by density. Example: 1080 px
     * at density 3 gives a padding of 36 px, so (1080 − 36) / 3 = 348 dp for the anchored adaptive
     * banner in the current orientation.
     */
    private AdSize createAdSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();

        display.getMetrics(outMetrics);

        float paddingPx = TkMobUtils.dp2px(activity, 12.0F);
        float widthPixels = outMetrics.widthPixels - paddingPx;
        float density = outMetrics.density;
        float adWidth = widthPixels / density;
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, (int) adWidth);
    }

    private AdListener adListener = new AdListener() {

        @Override
        public void onAdClicked() {
            Logger.debug("Admob, Banner onAdClicked");
        }

        @Override
        public void onAdClosed() {
            Logger.debug("Admob, Banner onAdClosed");
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            Logger.warn("Admob, Banner onAdFailedToLoad: " + loadAdError);

            loaded = false;
            if (listener != null) {
                listener.onAdLoadFailed(AdmobConfig.platformName, String.valueOf(loadAdError));
            }
        }

        @Override
        public void onAdLoaded() {
            Logger.debug("Admob, Banner onLoadAd");
            // Without a listener or view the loaded flag stays false, so isReady() does not report
            // a banner that nobody received.
            if (listener != null && adView != null) {
                loaded = true;
                listener.onAdLoaded(adView, AdmobConfig.platformName);
            }
        }

        @Override
        public void onAdOpened() {
            Logger.debug("Admob, Banner onAdOpened");
            loaded = true;
        }
    };

    @Override
    public void release() {
        if (adView != null) {
            // The view is destroyed before its reference is dropped, which stops its activity.
            adView.destroy();
        }
        adView = null;
        adListener = null;
    }

    @Override
    public boolean isReady() {
        return adView != null && loaded;
    }

    @Override
    public boolean isLoading() {
        return adView != null && adView.isLoading();
    }

    @Override
    public void show(Context context, boolean mergeMode, BannerAdCallback listener, Bundle bundle) {
        // A request already in flight on the current view blocks a new one; otherwise the old view
        // is destroyed and replaced below.
        if (isLoading()) {
            Logger.warn("Admob, Banner is loading");
            return;
        }

        this.listener = listener;

        if (adView != null) {
            adView.destroy();
        }
        adView = new AdView(context);
        adView.setAdUnitId(AdmobConfig.getUnitId(bundle));
        adView.setAdListener(adListener);

        Logger.debug("Admob, Banner start load");
        // In the non-merge branch the context is cast to Activity to measure the display, so it
        // must be an Activity on that path.
        if (mergeMode) {
            adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        } else {
            adView.setAdSize(createAdSize((Activity) context));
        }

        // Reset before loading so isReady() stays false until this request succeeds.
        loaded = false;
        AdRequest adRequest = new AdRequest.Builder().build();

        adView.loadAd(adRequest);
    }

}
