// Stand-in for Google Mobile Ads' AdView: a banner view that loads a placeholder creative.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import standin.ads.AdStandIn;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private boolean loading;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * No check that ad size and unit id are set, unlike the real view, which throws when either is
     * missing.
     */
    public void loadAd(AdRequest request) {
        loading = true;
        AdStandIn.load(() -> {
            loading = false;
            removeAllViews();
            android.widget.TextView creative = AdStandIn.creative(getContext(), "AdMob ad");
            creative.setOnClickListener(v -> {
                if (adListener != null) {
                    adListener.onAdClicked();
                    adListener.onAdOpened();
                    adListener.onAdLeftApplication();
                }
            });
            int height = adSize == null ? -1 : adSize.getHeightInPixels(getContext());
            addView(creative, new LayoutParams(-1, height));
            if (adListener != null) {
                adListener.onAdLoaded();
                adListener.onAdImpression();
            }
        }, () -> {
            loading = false;
            if (adListener != null) adListener.onAdFailedToLoad(LoadAdError.noFill());
        });
    }

    /**
     * Pause and resume do nothing here; the real view pauses and resumes the ad's processing.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        adListener = null;
        removeAllViews();
    }
}
