/*
 * Loads and shows an AdMob rewarded ad, tracking its state in three volatile flags. load starts
 * RewardedAd.load with loadCallback, which either keeps the ad or clears it and reports the result
 * to the listener. show attaches fullScreenCallback and starts the ad with a reward listener that
 * sets rewarded. On close, that flag is passed to the listener. release clears the flags, the ad,
 * the listener and the context reference.
 */
package com.pririvan.tkmob.adsource.admob;

import AdListenerHolder.RewardListener;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.pririvan.tkmob.core.api.RewardedAdapter;
import com.pririvan.tkmob.core.util.Logger;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.safedk.android.internal.special.SpecialsBridge;

import java.lang.ref.WeakReference;

/**
 * One rewarded ad at a time: load is ignored while an ad is held or loading, and the ad is
 * dropped after it closes or fails to show.
 */
public class AdmobRewardedAdapter extends RewardedAdapter {
    /**
     * Raised in load and cleared by every load, show and close callback; while it is set, a second
     * load is refused.
     */
    private volatile boolean loading = false;
    /**
     * Set only through the reward listener passed in show; reset when an ad loads, opens or fails
     * to show, and read on close.
     */
    private volatile boolean rewarded = false;
    /**
     * Raised in show before the SDK call and again on open; cleared on close, on a failed show and
     * by release.
     */
    private volatile boolean showing = false;
    private RewardListener callback;
    private WeakReference<Context> contextRef;
    private RewardedAd rewardedAd;

    /**
     * Only the arrival of the reward counts; the item's type and amount are ignored.
     */
    private void onUserEarned(RewardItem item) {
        Logger.debug("Admob, Reward onUserEarnedReward");
        rewarded = true;
    }

    private final RewardedAdLoadCallback loadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onAdLoaded(@NonNull RewardedAd ad) {
            Logger.debug("Admob, Reward onRewardedAdLoaded: " + ad.getResponseInfo());
            loading = false;
            // A new ad starts with no reward earned.
            rewarded = false;
            rewardedAd = ad;
            if (callback != null) {
                callback.onAdLoadSuccess(AdmobConfig.platformName);
            }
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            Logger.warn("Admob, Reward onRewardedAdFailedToLoad: " + loadAdError.getMessage());
            loading = false;
            rewarded = false;
            rewardedAd = null;
            if (callback != null) {
                callback.onAdLoadFail(AdmobConfig.platformName, loadAdError.getMessage());
            }
        }

    };

    private FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            Logger.debug("Admob, Reward onRewardedAdClosed");
            showing = false;
            loading = false;
            // With no ad held, the adapter name cannot be read, and the close reports the rewarded
            // flag.
            if (rewardedAd != null) {
                rewardedAd.getResponseInfo();
                String adapterName = rewardedAd.getResponseInfo().getMediationAdapterClassName();
                // AdColony closes are always reported as rewarded
                if (callback != null && adapterName != null && adapterName.contains("AdColony")) {
                    Logger.debug("Admob, Reward onRewardedAdClosed： " + adapterName);
                    callback.onAdClosed(AdmobConfig.platformName, true);
                    // Cleared on every close path so isReady turns false and load may run again.
                    rewardedAd = null;
                    return;
                }
            }
            // Example: the user closes the ad before the reward listener fires, so rewarded is
            // false and onAdClosed receives false.
            if (callback != null) {
                callback.onAdClosed(AdmobConfig.platformName, rewarded);
            }
            rewardedAd = null;
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            Logger.warn("Admob, Reward onRewardedAdFailedToShow: " + adError);
            rewarded = false;
            showing = false;
            loading = false;
            // A failed show is reported as a close with no reward, after the ad is dropped so that
            // isReady is false.
            rewardedAd = null;
            if (callback != null) {
                callback.onAdClosed(AdmobConfig.platformName, rewarded);
            }
        }

        @Override
        public void onAdShowedFullScreenContent() {
            Logger.debug("Admob, Reward onRewardedAdOpened");
            loading = false;
            // Cleared on open, so only a reward earned during this showing is counted.
            rewarded = false;
            showing = true;
            if (callback != null) {
                callback.onAdShowed(AdmobConfig.platformName);
            }
        }
    };

    @Override
    public void release() {
        rewarded = false;
        showing = false;
        loading = false;
        rewardedAd = null;
        callback = null;
        if (contextRef != null) {
            contextRef.clear();
            contextRef = null;
        }
    }

    @Override
    public boolean isReady() {
        return rewardedAd != null;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void load(Context context, RewardListener callback, Bundle config) {
        // A held ad or a pending request makes load return without replacing the listener or
        // starting a new request.
        if (isReady()) {
            Logger.warn("Admob, Reward is loadAd");
            return;
        }
        if (isLoading()) {
            Logger.warn("Admob, Reward is loading");
            return;
        }
        this.callback = callback;
        contextRef = new WeakReference<>(context);
        // Raised before RewardedAd.load, so isLoading reports true until one of the load callbacks
        // clears it.
        loading = true;
        String unitId = AdmobConfig.getUnitId(config);
        RewardedAd.load(context, unitId, new AdRequest.Builder().build(), loadCallback);
    }

    @Override
    public boolean isLoaded() {
        return showing;
    }

    @Override
    public boolean show(Activity activity) {
        if (!isReady()) {
            Logger.warn("Admob, showAd Reward is not Loaded, return");
            return false;
        }
        if (showing) {
            Logger.warn("Admob, showAd Reward is showing, return");
            return false;
        }
        // Set before the SDK call, so a repeated show is refused even before
        // onAdShowedFullScreenContent runs.
        showing = true;
        Logger.warn("Admob, showAd Reward");
        // The content callback is attached to each ad just before it is shown, so its close, open
        // and failure events reach fullScreenCallback.
        rewardedAd.setFullScreenContentCallback(fullScreenCallback);
        // The lambda only forwards to onUserEarned; it is passed to SpecialsBridge.rewardedAdShow
        // together with the ad and the activity.
        SpecialsBridge.rewardedAdShow(rewardedAd, activity, (OnUserEarnedRewardListener) item -> onUserEarned(item));
        return true;
    }
}
