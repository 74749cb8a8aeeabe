// Stand-in for AppLovin MAX's MaxNativeAdLoader: fills the given native view with a placeholder ad.
package com.applovin.mediation.nativeAds;

import android.content.Context;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.ads.StandInMaxAd;

import standin.ads.AdStandIn;

public class MaxNativeAdLoader {
    private final String unitId;
    private MaxAdRevenueListener revenueListener;
    private MaxNativeAdListener nativeAdListener;

    public MaxNativeAdLoader(String unitId, Context context) {
        this.unitId = unitId;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    public void setNativeAdListener(MaxNativeAdListener listener) {
        nativeAdListener = listener;
    }

    public void loadAd(MaxNativeAdView view) {
        AdStandIn.load(() -> {
            final MaxAd ad = StandInMaxAd.ad(unitId);
            view.fill("AppLovin ad", "A placeholder native ad", "Open", v -> {
                if (nativeAdListener != null) nativeAdListener.onNativeAdClicked(ad);
            });
            if (nativeAdListener != null) nativeAdListener.onNativeAdLoaded(view, ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        }, () -> {
            if (nativeAdListener != null) nativeAdListener.onNativeAdLoadFailed(unitId, StandInMaxAd.error(StandInMaxAd.NO_FILL, AdStandIn.NO_FILL));
        });
    }

    /**
     * Does nothing here, while the real loader frees the resources of the given native ad.
     */
    public void destroy(MaxAd ad) {
    }

    public void destroy() {
        nativeAdListener = null;
        revenueListener = null;
    }
}
