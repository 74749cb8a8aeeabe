// Stand-in for AppLovin MAX's MaxInterstitialAd: the interstitial ad, a placeholder shown in the stand-in ad screen.
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd {
    private final StandInMaxAd.FullScreen ad;

    public MaxInterstitialAd(String unitId, android.app.Activity activity) {
        ad = new StandInMaxAd.FullScreen(unitId, activity);
    }

    public void setListener(MaxAdListener listener) {
        ad.listener = listener;
    }

    public void loadAd() {
        ad.load();
    }

    public boolean isReady() {
        return ad.isReady();
    }

    public void showAd() {
        ad.show();
    }

    public void destroy() {
        ad.listener = null;
        ad.loaded = null;
    }
}
