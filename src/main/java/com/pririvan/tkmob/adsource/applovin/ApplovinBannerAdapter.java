/*
 * Loads an AppLovin MAX banner on request and hands the ready view to the caller through a
 * callback, without attaching it anywhere itself. show() tears down any previous view, resets the
 * state flags and starts a new MaxAdView load. The MAX listener methods on this same object then
 * update those flags and report success or failure to the callback that show() saved. loading
 * blocks overlapping requests, loaded together with a live view makes isReady() true, and showing
 * follows the display and hide events.
 */
package com.pririvan.tkmob.adsource.applovin;

import AdListenerHolder.BannerAdCallback;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.pririvan.tkmob.core.api.InterstitialAdapter;
import com.pririvan.tkmob.core.util.Logger;

public class ApplovinBannerAdapter extends InterstitialAdapter implements MaxAdViewAdListener {
    private boolean showing = false;
    private MaxAdView bannerView;
    private BannerAdCallback loadCallback;
    private boolean loading = false;
    private boolean loaded = false;

    @Override
    public void release() {
        // Destroying before dropping the reference frees the MAX view; show() calls this too, so
        // an adapter holds at most one banner view.
        if(bannerView != null){
            bannerView.destroy();
        }
        bannerView = null;
    }


    @Override
    public boolean isReady() {
        return this.loaded && this.bannerView != null;
    }

    @Override
    public boolean isLoading(){
        return this.loading;
    }


    @Override
    public void show(Context context, boolean ett, final BannerAdCallback callback, Bundle extra) {
        // A call made while a load is pending is dropped and its callback is never invoked.
        if (isLoading()) {
            Logger.warn("ApplovinBannerAdapter, Banner is loading");
            return;
        }
        Logger.debug("ApplovinBannerAdapter, Banner start load");
        // Each call builds a fresh MaxAdView, so the previous one is destroyed here before the
        // flags are reset.
        release();
        loadCallback = callback;
        loading = true;
        loaded = false;
        showing = false;
        String zoneId = AppLovinUtils.getZoneId(extra);
        bannerView = new MaxAdView(zoneId, context);
        bannerView.setListener(this);
        // -1 equals FrameLayout.LayoutParams.MATCH_PARENT; the height is 50 dp, or 250 dp when ett
        // is true, converted to pixels for the screen density (50 dp at density 2.0 gives 100 px).
        int width = -1; // match parent
        int height = AppLovinSdkUtils.dpToPx(context, 50);
        if (ett) {
            height= AppLovinSdkUtils.dpToPx(context, (int) (250 * 1f));
        }
        bannerView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        bannerView.loadAd();    }

    @Override
    public void onAdClicked(MaxAd maxAd) {
        Logger.debug("ApplovinBannerAdapter, Banner onAdClicked");
    }

    @Override
    public void onAdCollapsed(MaxAd maxAd) {
        Logger.debug("ApplovinBannerAdapter, Banner onAdCollapsed");
    }

    @Override
    public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
        Logger.debug("ApplovinBannerAdapter, Banner onAdDisplayFailed: " +maxError.getMessage());
        showing = false;
    }

    @Override
    public void onAdDisplayed(MaxAd maxAd) {
        Logger.debug("ApplovinBannerAdapter, Banner onAdDisplayed");
        showing = true;
    }

    @Override
    public void onAdExpanded(MaxAd maxAd) {
        Logger.debug("ApplovinBannerAdapter, Banner onAdExpanded");
    }

    @Override
    public void onAdHidden(MaxAd maxAd) {
        Logger.debug("ApplovinBannerAdapter, Banner onAdHidden");
        showing = false;
    }

    @Override
    public void onAdLoadFailed(String s, MaxError maxError) {
        // Clearing loading lets the next show() retry; loaded was already reset by show(), so
        // isReady() stays false.
        loading = false;
        Logger.warn("ApplovinBannerAdapter, Banner onAdFailedToLoad: " + maxError.getMessage());
        showing = false;
        if (loadCallback != null) {
            loadCallback.onAdLoadFailed(AppLovinUtils.NETWORK_NAME, maxError.getMessage());
        }
    }

    @Override
    public void onAdLoaded(MaxAd maxAd) {
        Logger.debug("ApplovinBannerAdapter, Banner onLoadAd");
        loading = false;
        loaded = true;
        // bannerView is checked because release() may have nulled it after loadAd() started, and
        // in that case the success is not reported.
        if (loadCallback != null && bannerView != null) {
            loadCallback.onAdLoaded(bannerView, AppLovinUtils.NETWORK_NAME);
        }
    }
}
