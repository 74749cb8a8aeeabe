/*
 * Runs an InMobi interstitial placement as a rewarded ad. load creates an InMobiInterstitial with
 * the inner RewardListener, and show plays it once the SDK reports it ready. SDK callbacks update
 * volatile flags and forward events to the caller's AdListenerHolder.RewardListener, which is
 * written fully qualified because the inner class has the same short name. The reward itself is
 * not sent as its own event. It is recorded in rewardEarned and passed to onAdClosed when the ad
 * is dismissed.
 */
package com.pririvan.tkmob.adsource.inmobi;


import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.pririvan.tkmob.core.api.RewardedAdapter;
import com.pririvan.tkmob.core.util.Logger;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.ads.listeners.InterstitialAdEventListener;

import java.util.Map;

public class InMobiRewardAdapter extends RewardedAdapter {

    /**
     * Replaced on each accepted load. release only drops the reference, which makes isReady false.
     */
    private InMobiInterstitial interstitial;
    private AdListenerHolder.RewardListener callback;
    private volatile boolean loading = false;
    private volatile boolean clickable = false;
    /**
     * Reset on load success and on display, set by onRewardsUnlocked, and read at dismissal.
     * Example: display, unlock, then dismiss gives onAdClosed(source, true), while dismissing
     * without an unlock gives false.
     */
    private volatile boolean rewardEarned = false;
    /**
     * True from onAdDisplayed until dismissal or display failure. isLoaded returns this value.
     */
    private volatile boolean shown = false;

    @Override
    public void release() {
        interstitial = null;
    }

    @Override
    public boolean isReady() {
        return interstitial != null && interstitial.isReady();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void load(Context context, AdListenerHolder.RewardListener listener, Bundle serverExtras) {

        // A call made while an ad is ready or loading is logged and ignored, and the listener
        // passed to it is not stored.
        if (isReady()) {
            Logger.warn("InMobi, Reward is loadAd");
            return;
        }
        if (isLoading()) {
            Logger.warn("InMobi, Reward is loading");
            return;
        }
        loading = true;
        callback = listener;
        // Initialization uses the application context, while the interstitial below is built with
        // the context that was passed in.
        InMobiHelper.initialize(context.getApplicationContext(), serverExtras);

        Logger.debug("InMobi, Reward load interstitial");
        long placementId = InMobiHelper.getPlacementId(serverExtras);
        RewardListener ism = new RewardListener();
        interstitial = new InMobiInterstitial(context, placementId, ism);

        interstitial.load();
    }

    @Override
    public boolean isLoaded() {
        return shown;
    }

    @Override
    public boolean show(Activity activity) {
        if (!isReady()) {
            Logger.warn("InMobi, showAd Reward is not Loaded");
            return false;
        }
        // Cleared before the SDK show call and set again only when onAdDisplayed arrives.
        shown = false;
        interstitial.show();
        return true;
    }

    private class RewardListener extends InterstitialAdEventListener {
        @Override
        public void onAdLoadSucceeded(InMobiInterstitial interstitialAd) {
            Logger.debug("InMobi, Reward onAdLoadSucceeded");
            loading = false;
            clickable = true;
            rewardEarned = false;
            if (callback != null) {
                callback.onAdLoadSuccess(InMobiHelper.sourceName);
            }
        }

        @Override
        public void onAdDismissed(InMobiInterstitial interstitialAd) {
            shown = false;
            Logger.debug("InMobi, Reward onAdDismissed");
            if (callback != null) {
                callback.onAdClosed(InMobiHelper.sourceName, rewardEarned);
            }
        }

        @Override
        public void onAdDisplayFailed(InMobiInterstitial interstitialAd) {
            Logger.debug("InMobi, Reward onAdDisplayFailed");
            shown = false;
            loading = false;
            if (callback != null) {
                // A display failure closes the ad with reward false, whatever rewardEarned holds.
                callback.onAdClosed(InMobiHelper.sourceName, false);
            }
        }

        @Override
        public void onAdDisplayed(InMobiInterstitial interstitialAd) {
            Logger.debug("InMobi, Reward onAdDisplayed");
            loading = false;
            rewardEarned = false;
            shown = true;
            clickable = true;
            if (callback != null) {
                callback.onAdShowed(InMobiHelper.sourceName);
            }
        }

        @Override
        public void onRewardsUnlocked(InMobiInterstitial interstitialAd, Map<Object, Object> HashMap) {
            Logger.debug("InMobi, Reward onRewardsUnlocked");
            // No callback is made here. The reward reaches the caller only as the flag passed to
            // onAdClosed when the ad is dismissed.
            rewardEarned = true;
        }

        @Override
        public void onAdClicked(InMobiInterstitial interstitialAd, Map<Object, Object> HashMap) {
            Logger.debug("InMobi, Reward onAdClicked");
            // clickable limits click reporting to once per load or display, and the flag is reset
            // by both of those callbacks.
            if (callback != null && clickable) {
                clickable = false;
                callback.onAdClicked(InMobiHelper.sourceName);
            }
        }

        @Override
        public void onAdLoadFailed(InMobiInterstitial interstitialAd, InMobiAdRequestStatus status) {
            Logger.warn("InMobi, Reward onAdLoadFailed: " + status.getMessage());
            // A load failure clears every flag except shown, and the SDK's message is passed on as
            // the failure reason.
            loading = false;
            clickable = false;
            rewardEarned = false;
            if (callback != null) {
                callback.onAdLoadFail(InMobiHelper.sourceName, status.getMessage());
            }
        }
    }
}
