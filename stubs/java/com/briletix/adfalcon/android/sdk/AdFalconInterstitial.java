// Stand-in for AdFalcon's interstitial ad (an entry class the tree's AdFalcon sources lack): a placeholder
// shown in the stand-in ad screen.
package com.briletix.adfalcon.android.sdk;

import android.content.Context;

import com.briletix.adfalcon.android.sdk.constant.AdErrorCode;

import standin.ads.AdStandIn;

public class AdFalconInterstitial {
    private final Context context;
    private final String unitId;
    private final AdFalconInterstitialListener listener;
    private final boolean testing;
    private boolean loaded;

    public AdFalconInterstitial(Context context, String unitId, AdFalconInterstitialListener listener, boolean testing) {
        this.context = context;
        this.unitId = unitId;
        this.listener = listener;
        this.testing = testing;
    }

    public void loadInterstitialAd() {
        AdStandIn.load(() -> {
            loaded = true;
            listener.onLoadAd(this);
        }, () -> listener.onError(this, AdErrorCode.NO_AVAILABLE_AD, AdStandIn.NO_FILL));
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void showInterstitialAd() {
        if (!loaded) {
            AdStandIn.post(() -> listener.onError(this, AdErrorCode.INTERSTITIAL_ALREADY_SHOWN, "no ad to show"));
            return;
        }
        loaded = false;
        AdStandIn.show(context, new AdStandIn.FullScreen() {
            public void onShown() {
                listener.onPresentAdScreen(AdFalconInterstitial.this);
            }

            public void onClicked() {
                listener.onLeaveApplication();
            }

            public void onClosed(boolean completed) {
                listener.onDismissAdScreen(AdFalconInterstitial.this);
            }
        });
    }
}
