/*
 * Adapts an AppLovin MAX rewarded ad to RewardedAdapter, acting as its own MaxRewardedAdListener.
 * load fetches the ad through MaxRewardedAd.getInstance for the zone id in params, and show starts
 * it after resetting the reward and click flags. onUserRewarded sets rewarded, which is handed to
 * the listener when the ad is hidden or fails to display. Load outcomes reach the listener on the
 * UI thread through TkMobUtils.runOnUiThread, and display events are forwarded directly.
 */
package com.pririvan.tkmob.adsource.applovin;

import AdListenerHolder.RewardListener;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.pririvan.tkmob.core.api.RewardedAdapter;
import com.pririvan.tkmob.core.util.Logger;
import com.pririvan.tkmob.core.util.TkMobUtils;

public class AppLovinRewarded extends RewardedAdapter implements MaxRewardedAdListener {

    private RewardListener listener;

    private MaxRewardedAd rewardedAd;
    private boolean isLoading = false;
    private boolean isShowing = false;
    private boolean clickable = false;
    /**
     * Set by onUserRewarded and reset by each show, so the close event tells whether this showing
     * earned a reward.
     */
    private boolean rewarded = false;

    private void notifyLoadFailed(MaxError error) {

        if (listener != null) {
            listener.onAdLoadFail(AppLovinUtils.NETWORK_NAME,error.getMessage());
        }
    }

    private void notifyLoaded() {
        if (listener != null) {
            listener.onAdLoadSuccess(AppLovinUtils.NETWORK_NAME);
        }
    }


    @Override
    public void release() {
        // The SDK ad is destroyed before the reference is dropped, so isReady is false afterwards.
        if (rewardedAd != null) {
            rewardedAd.destroy();
        }
        listener = null;
        rewardedAd = null;
    }

    @Override
    public boolean isReady() {
        return rewardedAd != null && rewardedAd.isReady();
    }

    @Override
    public boolean isLoading() {
        return isLoading;
    }


    @Override
    public void load(Context context, RewardListener listener, Bundle params) {

        if (isReady()) {
            Logger.warn(" AppLovin, RewardAd is loadAd");
            return;
        }

        if (isLoading()) {
            Logger.warn(" AppLovin, RewardAd is loading");
            return;
        }
        Logger.debug("AppLovin, load RewardAd");

        isLoading = true;
        String unitId = AppLovinUtils.getZoneId(params);

        this.listener = listener;

        // getInstance is called with the zone id on every load, and the cast requires the Context
        // to be an Activity.
        rewardedAd = MaxRewardedAd.getInstance(unitId, (Activity) context);
        rewardedAd.setListener(this);
        rewardedAd.loadAd();

    }

    @Override
    public boolean isLoaded() {
        return isShowing;
    }

    @Override
    public boolean show(Activity activity) {

        // isLoading is cleared before the checks, so even a refused show unblocks the next load
        // call.
        isLoading = false;
        if (!isReady()) {
            Logger.warn("AppLovin, RewardAd showAd is not loaded");
            return false;
        }
        if (isShowing) {
            Logger.warn("AppLovin, RewardAd showAd is showing, return");
            return false;
        }

        rewarded = false;
        clickable = false;
        // isShowing is set before the SDK confirms display, so a repeated show returns false at
        // once; onAdDisplayFailed or onAdHidden clears it again.
        isShowing = true;

        rewardedAd.showAd();

        return true;

    }


    @Override
    public void onAdClicked(final MaxAd ad) {
        Logger.debug("AppLovin,RewardAd adClicked");
        if (listener != null && clickable) {
            clickable = false;
            listener.onAdClicked(AppLovinUtils.NETWORK_NAME);
        }

    }

    @Override
    public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
        Logger.debug("AppLovin,RewardAd adHidden");
        isLoading = false;
        isShowing = false;
        if (listener != null) {
            // A failed display is reported as a close carrying the rewarded flag, which show reset
            // to false.
            listener.onAdClosed(AppLovinUtils.NETWORK_NAME,rewarded);
        }

    }

    @Override
    public void onAdDisplayed(final MaxAd ad) {
        Logger.debug("AppLovin, RewardAd  adDisplayed");
        clickable = true;
        isLoading = false;
        isShowing = true;
        if (listener != null) {
            listener.onAdShowed(AppLovinUtils.NETWORK_NAME);
        }
    }

    @Override
    public void onAdHidden(final MaxAd ad) {
        Logger.debug("AppLovin,RewardAd adHidden");
        isShowing = false;
        if (listener != null) {
            listener.onAdClosed(AppLovinUtils.NETWORK_NAME,rewarded);
        }
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error) {
        Logger.error("AppLovin RewardAd load failed: " + error.getMessage());

        isLoading = false;
        clickable = false;
        // Dropping the ad on failure makes isReady false, so the next load call goes ahead.
        rewardedAd = null;

        TkMobUtils.runOnUiThread(() -> notifyLoadFailed(error));
    }


    @Override
    public void onAdLoaded(final MaxAd ad) {
        Logger.debug("AppLovin RewardAd load success:  " + ad.getNetworkName());

        isLoading = false;
        // rewardedAd is kept, and isReady then follows the SDK's readiness.
        TkMobUtils.runOnUiThread(() -> notifyLoaded());
    }


    @Override
    public void onRewardedVideoStarted(final MaxAd ad) {

    }

    @Override
    public void onRewardedVideoCompleted(final MaxAd ad) {

    }


    @Override
    public void onUserRewarded(final MaxAd ad, final MaxReward reward) {
        Logger.debug("AppLovin,RewardAd onUserRewarded: " + reward.getAmount());
        // Only the flag is recorded here; the listener learns of the reward through the close
        // event.
        rewarded = true;
    }
}
