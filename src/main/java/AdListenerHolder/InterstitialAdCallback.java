package AdListenerHolder;

/**
 * Interstitial events, from a full-screen adapter to TkInterstitialAd. source is the adapter's
 * network name.
 */
public interface InterstitialAdCallback {

    void onLoadSuccess(String source);

    void onLoadFailed(String source, String error);

    void onAdOpened();

    void onAdClosed();

    void onAdClicked();
}
