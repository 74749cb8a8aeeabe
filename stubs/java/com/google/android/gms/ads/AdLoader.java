// Stand-in for Google Mobile Ads' AdLoader: loads placeholder native ads.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.StandInNativeAds;

import standin.ads.AdStandIn;

/**
 * Native ad options are ignored in this stub, unlike Google Mobile Ads, whose loader applies them,
 * such as the AdChoices placement.
 */
public class AdLoader {
    private final String adUnitId;
    private NativeAd.OnNativeAdLoadedListener nativeListener;
    private AdListener adListener;
    private int pending;

    private AdLoader(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static class Builder {
        private final AdLoader loader;

        public Builder(Context context, String adUnitId) {
            loader = new AdLoader(adUnitId);
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            loader.nativeListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            loader.adListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return loader;
        }
    }

    public boolean isLoading() {
        return pending > 0;
    }

    public void loadAd(AdRequest request) {
        loadAds(request, 1);
    }

    public void loadAds(AdRequest request, int count) {
        for (int i = 0; i < count; i++) {
            pending++;
            AdStandIn.load(() -> {
                pending--;
                if (nativeListener != null) nativeListener.onNativeAdLoaded(StandInNativeAds.create(adListener));
                if (adListener != null) adListener.onAdLoaded();
            }, () -> {
                pending--;
                if (adListener != null) adListener.onAdFailedToLoad(LoadAdError.noFill());
            });
        }
    }
}
