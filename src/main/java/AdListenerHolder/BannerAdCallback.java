package AdListenerHolder;

import android.view.View;

/**
 * Banner events, from a banner adapter to its facade (BannerAd, InCallBannerAd) and from the facade
 * to the screen. A screen overrides only what it needs.
 */
public interface BannerAdCallback {

    default void onAdLoaded(View adView, String source) {
    }

    default void onAdLoadFailed(String source, String error) {
    }

    default void onAdClicked(String source) {
    }

    /** The banner source the server chose for in-game banners. */
    default void onSourceSelected(String source) {
    }
}
