// Stand-in for the older Google Mobile Ads InterstitialAd (before the load-callback API), as the app's
// older AdMobInterstitialView uses it.
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;

import standin.ads.AdStandIn;

public class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    /**
     * No unit id check here, unlike the older SDK, which throws when loadAd comes before
     * setAdUnitId.
     */
    public void loadAd(AdRequest request) {
        AdStandIn.load(() -> {
            loaded = true;
            if (adListener != null) adListener.onAdLoaded();
        }, () -> {
            if (adListener != null) adListener.onAdFailedToLoad(LoadAdError.noFill());
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        AdStandIn.show(context, new AdStandIn.FullScreen() {
            public void onShown() {
                if (adListener != null) adListener.onAdOpened();
            }

            public void onClicked() {
                if (adListener != null) {
                    adListener.onAdClicked();
                    adListener.onAdLeftApplication();
                }
            }

            public void onClosed(boolean completed) {
                if (adListener != null) adListener.onAdClosed();
            }
        });
    }
}
