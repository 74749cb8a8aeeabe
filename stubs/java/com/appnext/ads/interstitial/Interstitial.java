// Stand-in for Appnext's Interstitial.
package com.appnext.ads.interstitial;

import android.content.Context;

import com.appnext.core.StandInFullScreen;

public class Interstitial extends StandInFullScreen {
    private boolean autoPlay;

    public Interstitial(Context context, String placementId) {
        super(context, placementId);
    }

    /**
     * Kept only; showing ignores it.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }
}
