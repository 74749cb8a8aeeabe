/*
 * Keeps one process-wide AppLovin MAX native ad for an app-wall item layout and refreshes it on a
 * timer after each use. load() builds a fresh view from the binder and asks the shared
 * MaxNativeAdLoader to fill it; the inner listener stores the ad and view on success, or reopens
 * loading on failure. usable is cleared when a load starts and stays cleared after success, so an
 * ad not yet installed is neither reloaded nor destroyed. install() sets it, attaches the view and
 * schedules onRefreshDue(), whose load() then destroys the shown ad and requests a new one.
 */
package com.pririvan.tkmob.adsource.applovin;

import android.view.ViewGroup;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;
import com.pririvan.tkmob.R;
import com.pririvan.tkmob.core.TkMobProvider;
import com.pririvan.tkmob.core.util.Logger;
import com.pririvan.tkmob.core.util.TkMobUtils;

public class ApplovinNative implements MaxAdRevenueListener {

    private boolean loading = false;
    private boolean usable = true;
    private boolean refreshScheduled = false;

    // Configure NativeAdLoader

    private MaxNativeAdLoader adLoader = new MaxNativeAdLoader("YOUR_APPLOVIN_AD_UNIT_ID", TkMobProvider.get());
    private MaxAd ad;
    private MaxNativeAdView nativeView;

    private MaxNativeAdView createNativeAdView() {

        // The binder maps the layout's view ids to the title, body, icon, media and call-to-action
        // slots; this layout has no options slot.
        final MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder.Builder(R.layout.item_game_app_wall_native_applovin)
                .setTitleTextViewId(R.id.headline)
                .setBodyTextViewId(R.id.body)
                .setIconImageViewId(R.id.app_icon)
                .setMediaContentViewGroupId(R.id.media_container)
                .setCallToActionButtonId(R.id.call_to_action)
                .build();
        return new MaxNativeAdView(binder, TkMobProvider.get());
    }

    /**
     * The holder class defers creating the singleton until getInstance() first runs, and JVM class
     * initialization makes that creation happen once.
     */
    private static final class NativeInstanceHolder {
        private static final ApplovinNative instance = new ApplovinNative();
    }

    @Override
    public void onAdRevenuePaid(final MaxAd ad) {
        // Ad revenue paid. Use this callback to track user revenue.

    }

    public static ApplovinNative getInstance() {
        return NativeInstanceHolder.instance;
    }

    private void onRefreshDue() {
        // Clearing the flag before loading lets the next install() schedule the following refresh.
        refreshScheduled = false;
        this.load();
    }

    public boolean destroy() {
        Logger.debug("ApplovinNative, destroy");
        // Returns false and keeps the ad while usable is false, which covers a running load and a
        // loaded ad still waiting for install().
        if (!usable) {
            Logger.debug("ApplovinNative, native is not used, return");
            return false;
        }
        loading = false;
        if(adLoader != null && ad != null){
            adLoader.destroy(ad);
        }
        nativeView = null;
        ad = null;
        return true;
    }

    public boolean install(final ViewGroup parent) {
        if (parent == null) {
            Logger.warn("ApplovinNative, parent viewGroup is null, return");
            return false;
        }

        // With nothing ready this starts a load, or leaves a running one alone because load()
        // returns early, and reports failure so the caller can try install() again later.
        if (!isLoaded()) {
            load();
            Logger.warn("ApplovinNative, is not isLoaded, return");
            return false;
        }

        Logger.debug("ApplovinNative, install success");
        // Marking the ad as used allows the scheduled refresh to destroy it and fetch a
        // replacement.
        this.usable = true;
        parent.removeAllViews();
        // A view can have only one parent, so it is detached from any earlier container before
        // being added here.
        if (nativeView.getParent() instanceof ViewGroup) {
            ((ViewGroup) nativeView.getParent()).removeView(nativeView);
        }
        parent.addView(nativeView);
        // 使用后， 30S后允许再次Load广告
        if (!refreshScheduled) {
            refreshScheduled = true;
            TkMobUtils.runDelayed(this::onRefreshDue, 1000L* 30L);
        }
        return true;
    }

    public boolean isLoaded() {
        return ad != null && nativeView != null;
    }

    public boolean load() {
        // Returns true while a request is pending so the caller treats the ad as on its way.
        if(loading){
            Logger.warn("ApplovinNative, is loading, return");
            return true;
        }
        if (!usable) {
            Logger.debug("ApplovinNative, native is not used, return");
            return false;
        }

        // usable is still true here, so this releases any installed ad before the new request;
        // clearing usable below then shields the incoming ad until install().
        this.destroy();
        loading = true;

        Logger.debug("ApplovinNative, start load ");
        this.usable = false;
        adLoader.loadAd( createNativeAdView() );
        return loading;
    }

    private ApplovinNative(){
        // adLoader is already assigned by its field initializer when this body runs, so both
        // listeners are registered before any load.
        adLoader.setRevenueListener( this );
        adLoader.setNativeAdListener(new NativeAdListener());
    }

    private class NativeAdListener extends MaxNativeAdListener {
        @Override
        public void onNativeAdLoaded(final MaxNativeAdView nativeAdView, final MaxAd ad) {
            // Clean up any pre-existing native ad to prevent memory leaks.
            if ( adLoader != null && ApplovinNative.this.ad != null )
            {
                adLoader.destroy( ApplovinNative.this.ad );
            }
            loading = false;
            // Keeping usable false protects the new ad from load() and destroy() until install()
            // attaches it.
            usable = false;
            // Save ad for cleanup.
            ApplovinNative.this.ad = ad;
            nativeView = nativeAdView;
            Logger.debug("ApplovinNative, onNativeAdLoaded NetworkName: " + ad.getNetworkName());
        }

        @Override
        public void onNativeAdLoadFailed(final String adUnitId, final MaxError error) {
            // Native ad load failed
            loading = false;
            // Reopening usable lets the next load(), install() or refresh start another request.
            usable = true;
            Logger.warn("ApplovinNative, onNativeAdLoaded onNativeAdLoadFailed: " + error.getMessage());
        }

        @Override
        public void onNativeAdClicked(final MaxAd ad) {
            // Native ad clicked
        }
    }

}
