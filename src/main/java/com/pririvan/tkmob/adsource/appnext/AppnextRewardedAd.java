/*
 * Adapts an Appnext RewardedVideo to the RewardedAdapter contract. load builds a video, registers
 * this object for all six SDK callbacks and starts loading. The callbacks update volatile flags
 * and forward events to the RewardListener saved by load. The loading flag blocks overlapping
 * loads until adLoaded, adError or adOpened clears it. A reward is reported only through
 * onAdClosed, whose flag is true if videoEnded fired since the last adLoaded, adOpened or adError.
 */
package com.pririvan.tkmob.adsource.appnext;

import AdListenerHolder.RewardListener;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.appnext.ads.fullscreen.RewardedVideo;
import com.appnext.core.AppnextAdCreativeType;
import com.appnext.core.callbacks.OnAdClicked;
import com.appnext.core.callbacks.OnAdClosed;
import com.appnext.core.callbacks.OnAdError;
import com.appnext.core.callbacks.OnAdLoaded;
import com.appnext.core.callbacks.OnAdOpened;
import com.appnext.core.callbacks.OnVideoEnded;
import com.pririvan.tkmob.core.api.RewardedAdapter;
import com.pririvan.tkmob.core.util.Logger;

public class AppnextRewardedAd extends RewardedAdapter implements OnAdLoaded, OnAdOpened,
        OnAdClicked, OnAdError, OnVideoEnded, OnAdClosed {

    private RewardedVideo rewardedVideo;
    private RewardListener listener;
    private volatile boolean loading = false;
    private volatile boolean awaitingClick = false; // 正在等待一个点击事件
    private volatile boolean rewarded = false; // 看完视频广告
    private volatile boolean displayed = false; // 是否正在显示

    @Override
    public void release() {
        // Destroys and drops only the video, so isReady turns false and the next load builds a new
        // one. The listener and the flags are kept.
        if (rewardedVideo != null) {
            rewardedVideo.destroy();
        }
        this.rewardedVideo = null;
    }

    @Override
    public boolean isReady() {
        // Ready only once a video exists and the SDK reports it loaded; release makes this false
        // until a later load completes.
        return rewardedVideo != null && rewardedVideo.isAdLoaded();
    }

    @Override
    public boolean isLoading() {
        return this.loading;
    }

    @Override
    public boolean isLoaded() {
        // Returns the on-screen state, not the load state: true from adOpened until show or
        // onAdClosed clears it.
        return displayed;
    }

    @Override
    public void load(Context context, RewardListener listener, Bundle config) {
        // A loaded video is kept, so a second load neither replaces it nor swaps in the new
        // listener, because the early return comes before listener is stored.
        if (isReady()) {
            Logger.warn("Appnext, Reward is loadAd");
            return;
        }

        if (isLoading()) {
            Logger.warn("Appnext, Reward is loading");
            return;
        }
        // Set before the SDK call and cleared only in adLoaded, adError or adOpened, so every
        // later load returns early until one of those arrives.
        loading = true;
        this.listener = listener;

        Logger.debug("Appnext, Reward load ad");
        // Each load destroys and replaces any previous video. Callbacks are attached before loadAd
        // so the load result reaches this adapter.
        if (rewardedVideo != null) {
            rewardedVideo.destroy();
        }
        rewardedVideo = new RewardedVideo(context, AppnextHelper.getUnitId(config));
        rewardedVideo.setOnAdLoadedCallback(this);
        rewardedVideo.setOnAdOpenedCallback(this);
        rewardedVideo.setOnAdClickedCallback(this);
        rewardedVideo.setOnAdErrorCallback(this);
        rewardedVideo.setOnVideoEndedCallback(this);
        rewardedVideo.setOnAdClosedCallback(this);
        rewardedVideo.loadAd();
    }

    @Override
    public boolean show(Activity activity) {
        if (!isReady()) {
            Logger.warn("Appnext, showAd Reward is not Loaded");
            return false;
        }
        // Cleared before showing, so isLoaded stays false until adOpened confirms the ad is on
        // screen.
        displayed = false;
        rewardedVideo.showAd();
        return true;
    }

    @Override
    public void adClicked() {
        Logger.debug("Appnext, Reward onAdClicked");
        // Only the first click after each load or open is forwarded; any later clicks are only
        // logged.
        if (listener != null && awaitingClick) {
            awaitingClick = false;
            listener.onAdClicked(AppnextHelper.NETWORK_NAME);
        }
    }

    @Override
    public void adError(String errorMessage) {
        Logger.warn("Appnext, Reward onAdLoadFailed: " + errorMessage);
        // Any SDK error is reported as a load failure and resets all three event flags, which also
        // stops a pending click from being forwarded.
        loading = false;
        awaitingClick = false;
        rewarded = false;
        if (this.listener != null) {
            this.listener.onAdLoadFail(AppnextHelper.NETWORK_NAME, errorMessage);
        }
    }

    @Override
    public void adLoaded(String s, AppnextAdCreativeType appnextAdCreativeType) {
        Logger.debug("Appnext, Reward onAdLoadSucceeded");
        loading = false;
        // Arms click forwarding and clears any reward left from an earlier video.
        awaitingClick = true;
        rewarded = false;
        if (this.listener != null) {
            this.listener.onAdLoadSuccess(AppnextHelper.NETWORK_NAME);
        }
    }

    @Override
    public void adOpened() {
        Logger.debug("Appnext, Reward onAdDisplayed");
        loading = false;
        rewarded = false;
        awaitingClick = true;
        displayed = true;
        if (this.listener != null) {
            this.listener.onAdShowed(AppnextHelper.NETWORK_NAME);
        }
    }

    @Override
    public void onAdClosed() {
        Logger.debug("Appnext, Reward OnAdClosed " + "sIsReward: "
                + rewarded);
        displayed = false;
        if (this.listener != null) {
            // The reward decision travels with the close event; this adapter makes no separate
            // reward call to the listener.
            this.listener.onAdClosed(AppnextHelper.NETWORK_NAME, rewarded);
        }
    }

    @Override
    public void videoEnded() {
        Logger.debug("Appnext, Reward OnVideoEnded: ");
        // Only sets the flag; the listener learns of it when the ad closes.
        rewarded = true;
    }

}
