package AdListenerHolder;

/**
 * Rewarded-ad events, from a rewarded adapter to RewardAd. source is the adapter's network name.
 */
public interface RewardListener {

    void onAdLoadSuccess(String source);

    void onAdLoadFail(String source, String error);

    void onAdShowed(String source);

    void onAdClicked(String source);

    /** isReward is true when the user watched long enough to earn the reward. */
    void onAdClosed(String source, boolean isReward);
}
