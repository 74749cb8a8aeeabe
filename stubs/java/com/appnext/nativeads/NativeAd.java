// Stand-in for Appnext's NativeAd: a placeholder native ad (text only) with a fixed bid price of zero.
package com.appnext.nativeads;

import android.content.Context;
import android.view.View;

import com.appnext.core.AppnextAdCreativeType;
import com.appnext.core.AppnextError;

import standin.ads.AdStandIn;

public class NativeAd {
    private final String placementId;
    private NativeAdListener listener;
    private MediaView mediaView;
    private boolean destroyed;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(NativeAdRequest request) {
        AdStandIn.load(() -> {
            if (!destroyed && listener != null) listener.onAdLoaded(this, AppnextAdCreativeType.STATIC);
        }, () -> {
            if (!destroyed && listener != null) listener.onError(this, new AppnextError(AppnextError.NO_ADS));
        });
    }

    public void setMediaView(MediaView mediaView) {
        this.mediaView = mediaView;
    }

    public void setNativeAdView(NativeAdView view) {
        if (mediaView != null) mediaView.showPlaceholder();
        if (listener != null) listener.adImpression(this);
    }

    public void registerClickableViews(View view) {
        view.setOnClickListener(v -> {
            if (listener != null) listener.onAdClicked(this);
        });
    }

    public String getAdTitle() {
        return "Appnext ad";
    }

    public String getAdDescription() {
        return "A placeholder native ad";
    }

    public String getIconURL() {
        return null;
    }

    public String getCTAText() {
        return "Install";
    }

    public String getStoreRating() {
        return "";
    }

    /**
     * This stub returns a fixed zero for every ad, and so do getPPR and getPPU. The SDK gives the
     * loaded ad's price, so bids compared against this stub always tie at zero.
     */
    public float getECPM() {
        return 0f;
    }

    public float getPPR() {
        return 0f;
    }

    public float getPPU() {
        return 0f;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
