// Stand-in support for Appnext's full-screen ads (interstitial, rewarded video): a placeholder that loads
// and shows in the stand-in ad screen; watched to its end, a rewarded video reports videoEnded.
package com.appnext.core;

import android.content.Context;

import com.appnext.core.callbacks.OnAdClicked;
import com.appnext.core.callbacks.OnAdClosed;
import com.appnext.core.callbacks.OnAdError;
import com.appnext.core.callbacks.OnAdLoaded;
import com.appnext.core.callbacks.OnAdOpened;
import com.appnext.core.callbacks.OnVideoEnded;

import standin.ads.AdStandIn;

public abstract class StandInFullScreen {
    private final Context context;
    private final String placementId;
    private OnAdError onAdError;
    private OnAdClicked onAdClicked;
    private OnAdLoaded onAdLoaded;
    private OnAdOpened onAdOpened;
    private OnAdClosed onAdClosed;
    protected OnVideoEnded onVideoEnded;
    private boolean loaded;

    protected StandInFullScreen(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void setOnAdErrorCallback(OnAdError callback) {
        onAdError = callback;
    }

    public void setOnAdClickedCallback(OnAdClicked callback) {
        onAdClicked = callback;
    }

    public void setOnAdLoadedCallback(OnAdLoaded callback) {
        onAdLoaded = callback;
    }

    public void setOnAdOpenedCallback(OnAdOpened callback) {
        onAdOpened = callback;
    }

    public void setOnAdClosedCallback(OnAdClosed callback) {
        onAdClosed = callback;
    }

    public void loadAd() {
        AdStandIn.load(() -> {
            loaded = true;
            // Reports VIDEO every time, where Appnext gives the creative type it loaded.
            if (onAdLoaded != null) onAdLoaded.adLoaded(placementId, AppnextAdCreativeType.VIDEO);
        }, () -> {
            if (onAdError != null) onAdError.adError(AppnextError.NO_ADS);
        });
    }

    /** Drops the callbacks and the loaded ad. */
    public void destroy() {
        onAdError = null;
        onAdClicked = null;
        onAdLoaded = null;
        onAdOpened = null;
        onAdClosed = null;
        onVideoEnded = null;
        loaded = false;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void showAd() {
        if (!loaded) {
            if (onAdError != null) AdStandIn.post(() -> onAdError.adError("Ad not ready"));
            return;
        }
        loaded = false;
        AdStandIn.show(context, new AdStandIn.FullScreen() {
            public void onShown() {
                if (onAdOpened != null) onAdOpened.adOpened();
            }

            public void onClicked() {
                if (onAdClicked != null) onAdClicked.adClicked();
            }

            public void onClosed(boolean completed) {
                if (completed && onVideoEnded != null) onVideoEnded.videoEnded();
                if (onAdClosed != null) onAdClosed.onAdClosed();
            }
        });
    }
}
