// Stand-in for Meta Audience Network's InterstitialAd: a placeholder shown in the stand-in ad screen.
package com.facebook.ads;

import android.content.Context;

import standin.ads.AdStandIn;

public class InterstitialAd implements Ad {
    private final Context context;
    private final String placementId;
    private boolean loaded;
    private boolean destroyed;

    public InterstitialAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public static class InterstitialLoadAdConfig {
        final InterstitialAdListener listener;

        InterstitialLoadAdConfig(InterstitialAdListener listener) {
            this.listener = listener;
        }
    }

    public class InterstitialAdLoadConfigBuilder {
        InterstitialAdListener listener;

        public InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        public InterstitialLoadAdConfig build() {
            return new InterstitialLoadAdConfig(listener);
        }
    }

    private InterstitialAdListener listener;

    public InterstitialAdLoadConfigBuilder buildLoadAdConfig() {
        return new InterstitialAdLoadConfigBuilder();
    }

    public void loadAd(InterstitialLoadAdConfig config) {
        listener = config.listener;
        AdStandIn.load(() -> {
            if (destroyed) return;
            loaded = true;
            if (listener != null) listener.onAdLoaded(this);
        }, () -> {
            if (!destroyed && listener != null) listener.onError(this, AdError.NO_FILL);
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        if (!loaded || destroyed) return false;
        loaded = false;
        AdStandIn.show(context, new AdStandIn.FullScreen() {
            public void onShown() {
                if (listener == null) return;
                listener.onInterstitialDisplayed(InterstitialAd.this);
                listener.onLoggingImpression(InterstitialAd.this);
            }

            public void onClicked() {
                if (listener != null) listener.onAdClicked(InterstitialAd.this);
            }

            public void onClosed(boolean completed) {
                if (listener != null) listener.onInterstitialDismissed(InterstitialAd.this);
            }
        });
        return true;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    @Override
    public void destroy() {
        destroyed = true;
        listener = null;
    }

    @Override
    public boolean isAdInvalidated() {
        // Only destroy() invalidates the ad in this stub, unlike Audience Network, where a loaded
        // ad also becomes invalidated once it expires.
        return destroyed;
    }
}
