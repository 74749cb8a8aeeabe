// Stand-in for AppLovin MAX's MaxAppOpenAd: the app-open ad, a placeholder shown in the stand-in ad screen.
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAdListener;

public class MaxAppOpenAd {
    private final StandInMaxAd.FullScreen ad;

    public MaxAppOpenAd(String unitId, android.content.Context context) {
        ad = new StandInMaxAd.FullScreen(unitId, context);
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
