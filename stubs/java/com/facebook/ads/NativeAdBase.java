// Stand-in for Meta Audience Network's NativeAdBase: a placeholder native ad (text only, no images).
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.util.List;

import standin.ads.AdStandIn;

public abstract class NativeAdBase implements Ad {
    private final String placementId;
    private NativeAdListener listener;
    private boolean loaded;
    private boolean destroyed;

    public static class Image {
        private final String url;
        private final int width;
        private final int height;

        public Image(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }

        public String getUrl() {
            return url;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    public static class NativeLoadAdConfig {
        final NativeAdListener listener;

        NativeLoadAdConfig(NativeAdListener listener) {
            this.listener = listener;
        }
    }

    public class NativeAdLoadConfigBuilder {
        private NativeAdListener adListener;

        public NativeAdLoadConfigBuilder withAdListener(NativeAdListener listener) {
            adListener = listener;
            return this;
        }

        public NativeLoadAdConfig build() {
            return new NativeLoadAdConfig(adListener);
        }
    }

    protected NativeAdBase(Context context, String placementId) {
        this.placementId = placementId;
    }

    public NativeAdLoadConfigBuilder buildLoadAdConfig() {
        return new NativeAdLoadConfigBuilder();
    }

    public void loadAd(NativeLoadAdConfig config) {
        listener = config.listener;
        AdStandIn.load(() -> {
            if (destroyed) return;
            loaded = true;
            if (listener != null) {
                listener.onAdLoaded(this);
                listener.onMediaDownloaded(this);
            }
        }, () -> {
            if (!destroyed && listener != null) listener.onError(this, AdError.NO_FILL);
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /**
     * These getters give fixed text whatever was loaded, where Audience Network returns the loaded
     * ad's own assets.
     */
    public String getAdvertiserName() {
        return "Audience Network ad";
    }

    public String getAdHeadline() {
        return "Audience Network ad";
    }

    public String getAdBodyText() {
        return "A placeholder native ad";
    }

    public String getAdUntrimmedBodyText() {
        return getAdBodyText();
    }

    public String getAdSocialContext() {
        return "";
    }

    public String getAdCallToAction() {
        return "Open";
    }

    public boolean hasCallToAction() {
        return true;
    }

    public String getAdChoicesImageUrl() {
        return null;
    }

    public String getAdChoicesLinkUrl() {
        return null;
    }

    public String getAdChoicesText() {
        return "AdChoices";
    }

    public String getSponsoredTranslation() {
        return "Sponsored";
    }

    public Image getAdIcon() {
        return null;
    }

    public Image getAdCoverImage() {
        return null;
    }

    /** Shows the placeholder in the media view; a tap on a clickable view is the ad's click. */
    protected void register(View container, MediaView media, List<View> clickables) {
        if (media != null) media.showPlaceholder();
        // This stub logs the impression at registration, unlike Audience Network, which logs it
        // once the ad view is on screen.
        if (listener != null) listener.onLoggingImpression(this);
        for (View view : clickables) {
            view.setOnClickListener(v -> {
                if (listener != null) listener.onAdClicked(this);
            });
        }
    }

    /**
     * This stub has an empty body, so the click listeners that register set stay, whereas Audience
     * Network detaches the ad from its views.
     */
    public void unregisterView() {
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
        return destroyed;
    }
}
