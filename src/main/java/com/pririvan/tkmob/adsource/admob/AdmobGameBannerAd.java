/*
 * Loads a full-width anchored adaptive Google Mobile Ads banner and passes the view to a
 * BannerAdCallback on success or the error text on failure. load() replaces any earlier AdView,
 * attaches the shared AdListener and starts the request. destroy() tears down the view and drops
 * the listener object. The class keeps no loaded or loading state of its own.
 */
package com.pririvan.tkmob.adsource.admob;

import AdListenerHolder.BannerAdCallback;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;

import com.pririvan.tkmob.core.util.Logger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public class AdmobGameBannerAd {
    private AdView adView;
    private BannerAdCallback listener;

    /**
     * Uses the full screen width with no padding. Example: 1080 px at density 3 gives 1080 / 3 =
     * 360 dp.
     */
    private AdSize createAdSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();

        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        float adWidth = widthPixels / density;
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, (int) adWidth);
    }

    private AdListener adListener = new AdListener() {

        @Override
        public void onAdFailedToLoad(LoadAdError adError) {
            Logger.warn("AdmobGameBanner, Banner onAdFailedToLoad: " + adError);
            // The LoadAdError is turned into text with String.valueOf, which is passed on as the
            // failure reason.
            if (listener != null) {
                listener.onAdLoadFailed(AdmobConfig.platformName, String.valueOf(adError));
            }
        }

        @Override
        public void onAdLoaded() {
            Logger.debug("AdmobGameBanner, Banner onLoadAd");
            // The view itself is handed to the callback, which places it on screen.
            if (listener != null && adView != null) {
                listener.onAdLoaded(adView, AdmobConfig.platformName);
            }
        }

        @Override
        public void onAdClicked() {
        }

        @Override
        public void onAdClosed() {
        }

        @Override
        public void onAdOpened() {
        }
    };

    public void destroy() {
        if (adView != null) {
            adView.destroy();
        }

        adView = null;
        adListener = null;
    }

    public void load(Context context, Bundle bundle, BannerAdCallback callback) {
        // With a null bundle or null callback the call does nothing, and any earlier view stays in
        // place.
        if (bundle != null && callback != null) {
            this.listener = callback;

            // Destroys the earlier banner before replacing it, so only one AdView stays active per
            // instance.
            if (adView != null) {
                adView.destroy();
            }
            adView = new AdView(context);
            adView.setAdUnitId(AdmobConfig.getUnitId(bundle));
            adView.setAdListener(adListener);

            // The context is cast to Activity for display metrics, so callers must pass an
            // Activity.
            adView.setAdSize(createAdSize((Activity) context));

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }
}
