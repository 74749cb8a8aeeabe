/*
 * Wraps one SDK rewarded video. load() keeps a weak reference to the context, creates the video,
 * registers this object as its listener and requests the unit id from the bundle. The SDK
 * callbacks move three flags (loading, showing, rewarded) and report load results, the start of
 * playback and the close with its reward outcome to the stored RewardListener. show() needs both a
 * loaded ad and a live context. release() drops the ad and the listener and clears the context
 * reference.
 */
package com.pririvan.tkmob.adsource.adfalcon;

import AdListenerHolder.RewardListener;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.pririvan.tkmob.core.api.RewardedAdapter;
import com.pririvan.tkmob.core.util.Logger;

import java.lang.ref.WeakReference;

public class AdfalconRewardedAd extends RewardedAdapter implements com.briletix.adfalcon.android.sdk.video.reward.AdFalconRewardedVideoListener {
    private com.briletix.adfalcon.android.sdk.video.reward.AdFalconRewardedVideo rewardedAd;
    private RewardListener listener;
    /**
     * Lets show() refuse once the load context has been collected or cleared by release(), without
     * this adapter keeping it alive.
     */
    private WeakReference<Context> contextRef;
    /**
     * Set by load() and cleared by load failure, load success, open, close or a failed open; while
     * true, load() returns early.
     */
    private volatile boolean loading = false;
    /**
     * Cleared when a video starts or opens and set only by onRewarded. onAdClosed therefore reports
     * whether a reward arrived during this showing.
     */
    private boolean rewarded = false;
    /**
     * Set true by onRewardedVideoAdOpened and reset by show(), close and a failed open.
     */
    private boolean showing = false;

    @Override
    public void onRewardedVideoAdFailedToLoad(com.briletix.adfalcon.android.sdk.constant.AdErrorCode adErrorCode, String s) {
        Logger.warn("Adfalcon, onRewardedVideoAdFailedToLoad: " +  adErrorCode.toString()+" s: " + s);
        loading = false;
        if (listener != null) {
            // The SDK's message string s is reported as the reason, while the error code appears
            // only in the log.
            listener.onAdLoadFail(AdfalconHelper.SOURCE_NAME, s);
        }
    }

    @Override
    public void onRewardedVideoAdLoaded(com.briletix.adfalcon.android.sdk.video.reward.AdFalconRewardedVideo ad) {
        Logger.debug("Adfalcon, onRewardedVideoAdLoaded");
        loading = false;
        if (listener != null) {
            listener.onAdLoadSuccess(AdfalconHelper.SOURCE_NAME);
        }
    }

    @Override
    public void onRewardedVideoStarted() {
        Logger.debug("Adfalcon, onRewardedVideoStarted");
        rewarded = false;
        if (listener != null) {
            listener.onAdShowed(AdfalconHelper.SOURCE_NAME);
        }
    }

    @Override
    public void onRewarded(String s, int i) {
        Logger.debug("Adfalcon, onRewarded: " +  s +" i: " + i);
        // Stays true until the next start or open resets it. Trace: start, then onRewarded, then
        // close reports true; start, then close with no onRewarded reports false.
        rewarded = true;
    }

    @Override
    public void onRewardedVideoAdClosed() {
        Logger.debug("Adfalcon, onRewardedVideoAdClosed");
        loading = false;
        showing = false;
        if (listener != null) {
            // Reports the rewarded flag as it stands at close, so the caller learns whether a
            // reward arrived during this showing.
            listener.onAdClosed(AdfalconHelper.SOURCE_NAME, rewarded);
        }
    }

    @Override
    public void onRewardedVideoEnded() {
        Logger.debug("Adfalcon, onRewardedVideoEnded");
    }

    @Override
    public void onRewardedVideoAdOpened() {
        Logger.debug("Adfalcon, onRewardedVideoAdOpened");
        loading = false;
        rewarded = false;
        showing = true;
    }

    /**
     * Resets the flags and reports the ad as closed without a reward.
     */
    @Override
    public void onRewardedVideoAdFailedToOpen(com.briletix.adfalcon.android.sdk.constant.AdErrorCode adErrorCode, String s) {
        Logger.warn("Adfalcon, onRewardedVideoAdFailedToOpen: " + adErrorCode.toString() + " s: "+s);
        loading = false;
        showing = false;
        if (listener != null) {
            listener.onAdClosed(AdfalconHelper.SOURCE_NAME, false);
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        Logger.debug("Adfalcon, onRewardedVideoAdLeftApplication");
    }

    @Override
    public void release() {
        rewardedAd = null;
        listener = null;
        if (contextRef != null) {
            // Clearing the reference makes show() fail its context check even if an ad object were
            // still present.
            contextRef.clear();
        }
    }

    @Override
    public boolean isReady() {
        return rewardedAd != null && rewardedAd.isLoaded();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void load(Context context, RewardListener listener, Bundle bundle) {
        // The ready check runs first, so a loaded ad is never replaced by a new request.
        if (isReady()) {
            Logger.warn("Adfalcon, Reward is loadAd");
            return;
        }

        if (isLoading()) {
            Logger.warn("Adfalcon, Reward is loading");
            return;
        }

        // The context is kept only weakly, and show() later uses its presence as a precondition.
        contextRef = new WeakReference<>(context);
        loading = true;
        this.listener = listener;

        rewardedAd = new com.briletix.adfalcon.android.sdk.video.reward.AdFalconRewardedVideo(context);
        rewardedAd.setListener(this);

        // Requests the unit id taken from the bundle, or an empty id when the bundle has none,
        // with null as the second argument.
        rewardedAd.loadAd(AdfalconHelper.getUnitId(bundle), null);
    }

    @Override
    public boolean isLoaded() {
        return showing;
    }

    @Override
    public boolean show(Activity activity) {
        if (!isReady()) {
            Logger.warn("Adfalcon, Reward showAd is not loadAd");
            return false;
        }

        // Both a missing reference (load never called) and a collected context make show() return
        // false without calling the SDK.
        if (contextRef == null || contextRef.get() == null) {
            Logger.warn("Adfalcon,  showAd mWeakContext is null");
            return false;
        }

        showing = false;

        rewardedAd.showAd(activity);
        return true;
    }
}
