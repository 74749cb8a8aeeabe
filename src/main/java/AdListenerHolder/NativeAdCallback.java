package AdListenerHolder;

/**
 * Bid-native events, from a bid adapter to BidNativeAd: the load's outcome, and the display of the
 * winning bid (its source and its price).
 */
public interface NativeAdCallback {

    void onAdLoadSuccess(String adSource);

    void onAdLoadFailed(String adSource, String errMessage);

    void onAdShow(String adSource, String bidSource);
}
