// Stand-in for AppLovin MAX's MaxAdView: a banner view that loads a placeholder creative.
package com.applovin.mediation.ads;

import android.content.Context;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;

import standin.ads.AdStandIn;

public class MaxAdView extends FrameLayout {
    private final String unitId;
    private MaxAdViewAdListener listener;

    public MaxAdView(String unitId, Context context) {
        super(context);
        this.unitId = unitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    /**
     * Fills the view with a placeholder text creative rather than fetching a real banner from the
     * network.
     */
    public void loadAd() {
        AdStandIn.load(() -> {
            removeAllViews();
            android.widget.TextView creative = AdStandIn.creative(getContext(), "AppLovin ad");
            final MaxAd ad = StandInMaxAd.ad(unitId);
            creative.setOnClickListener(v -> {
                if (listener != null) listener.onAdClicked(ad);
            });
            addView(creative, new LayoutParams(-1, -1));
            if (listener != null) {
                listener.onAdLoaded(ad);
                listener.onAdDisplayed(ad);
            }
        }, () -> {
            if (listener != null) listener.onAdLoadFailed(unitId, StandInMaxAd.error(StandInMaxAd.NO_FILL, AdStandIn.NO_FILL));
        });
    }

    public void destroy() {
        listener = null;
        removeAllViews();
    }
}
