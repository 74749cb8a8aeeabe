/*
 * Keeps one process-wide AppLovin MAX native ad for a dialog card layout, loading it ahead of time
 * and attaching its view to whatever container install() receives. load() builds a fresh view from
 * the binder and asks the shared MaxNativeAdLoader to fill it; the inner listener stores the
 * returned ad and view, or reopens loading on failure. The usable flag gates the cycle: it is
 * cleared when a load starts and stays cleared after success, so a loaded ad that has not been
 * installed is neither reloaded nor destroyed. install() sets it again, after which the next
 * load() destroys that ad and requests another.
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

public class ApplovinGuaGuaCardNative implements MaxAdRevenueListener {

    private boolean loading = false;
    private boolean usable = true;
    private boolean refreshScheduled = false;

    // Configure NativeAdLoader

    private MaxNativeAdLoader adLoader = new MaxNativeAdLoader("YOUR_APPLOVIN_AD_UNIT_ID", TkMobProvider.get());
    private MaxAd ad;
    private MaxNativeAdView nativeView;

    /**
     * The binder maps the layout's view ids to the ad's title, body, icon, media, options and
     * call-to-action slots, which the loader fills when an ad arrives.
     */
    private MaxNativeAdView createNativeAdView() {
        final MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder.Builder(R.layout.view_dialog_native_ad_applovin)
                .setTitleTextViewId(R.id.headline)
                .setBodyTextViewId(R.id.body)
                .setIconImageViewId(R.id.app_icon)
                .setMediaContentViewGroupId(R.id.media_container)
                .setOptionsContentViewGroupId(R.id.ad_options_view)
                .setCallToActionButtonId(R.id.call_to_action)
                .build();
        return new MaxNativeAdView(binder, TkMobProvider.get());
    }

    /**
     * The holder class defers creating the singleton until getInstance() first runs, and JVM class
     * initialization makes that creation happen once.
     */
    private static final class CardInstanceHolder {
        private static final ApplovinGuaGuaCardNative instance = new ApplovinGuaGuaCardNative();
    }

    @Override
    public void onAdRevenuePaid(final MaxAd ad) {
        // Ad revenue paid. Use this callback to track user revenue.

    }

    public static ApplovinGuaGuaCardNative getInstance() {
        return CardInstanceHolder.instance;
    }



    public boolean install(final ViewGroup parent) {
        if (parent == null) {
            Logger.warn("ApplovinGuaGuaCardNative, parent viewGroup is null, return");
            return false;
        }

        // With nothing ready this starts a load, or leaves a running one alone because load()
        // returns early, and reports failure so the caller can try install() again later.
        if (!isLoaded()) {
            load();
            Logger.warn("ApplovinGuaGuaCardNative, is not isLoaded, return");
            return false;
        }

        Logger.debug("ApplovinGuaGuaCardNative, install success");
        // Marking the ad as used allows the next load() to destroy it and fetch a replacement.
        this.usable = true;
        parent.removeAllViews();
        // A view can have only one parent, so it is detached from any earlier container before
        // being added here.
        if (nativeView.getParent() instanceof ViewGroup) {
            ((ViewGroup) nativeView.getParent()).removeView(nativeView);
        }
        parent.addView(nativeView);
        return true;
    }

    public boolean destroy() {
        Logger.debug("ApplovinGuaGuaCardNative, destroy");
        // Returns false and keeps the ad while usable is false, which covers a running load and a
        // loaded ad still waiting for install().
        if (!usable) {
            Logger.debug("ApplovinGuaGuaCardNative, native is not used, return");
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

    public boolean isLoaded() {
        return ad != null && nativeView != null;
    }

    public boolean load() {
        // Returns true while a request is pending so the caller treats the ad as on its way.
        if(loading){
            Logger.warn("ApplovinGuaGuaCardNative, is loading, return");
            return true;
        }
        if (!usable) {
            Logger.debug("ApplovinGuaGuaCardNative, native is not used, return");
            return false;
        }        this.destroy();
        // The destroy() call just before this ran while usable was still true, so any installed ad
        // was released first; clearing usable below then shields the incoming ad until install().
        loading = true;

        Logger.debug("ApplovinGuaGuaCardNative, start load ");
        this.usable = false;
        adLoader.loadAd( createNativeAdView() );
        // Always true here, since loading was just set.
        return loading;
    }

    private ApplovinGuaGuaCardNative(){
        // adLoader is already assigned by its field initializer when this body runs, so both
        // listeners are registered before any load.
        adLoader.setRevenueListener( this );
        adLoader.setNativeAdListener(new CardNativeAdListener());
    }

    private class CardNativeAdListener extends MaxNativeAdListener {
        @Override
        public void onNativeAdLoaded(final MaxNativeAdView nativeAdView, final MaxAd ad) {
            // Clean up any pre-existing native ad to prevent memory leaks.
            if ( adLoader != null && ApplovinGuaGuaCardNative.this.ad != null )
            {
                adLoader.destroy( ApplovinGuaGuaCardNative.this.ad );
            }
            loading = false;
            // Keeping usable false protects the new ad from load() and destroy() until install()
            // attaches it.
            usable = false;
            // Save ad for cleanup.
            ApplovinGuaGuaCardNative.this.ad = ad;
            nativeView = nativeAdView;
            Logger.debug("ApplovinGuaGuaCardNative, onNativeAdLoaded NetworkName: " + ad.getNetworkName());
        }

        @Override
        public void onNativeAdLoadFailed(final String adUnitId, final MaxError error) {
            // Native ad load failed
            loading = false;
            // Reopening usable lets the next load() or install() start another request.
            usable = true;
            Logger.warn("ApplovinGuaGuaCardNative, onNativeAdLoaded onNativeAdLoadFailed: " + error.getMessage());
        }

        @Override
        public void onNativeAdClicked(final MaxAd ad) {
            // Native ad clicked
        }
    }

}
