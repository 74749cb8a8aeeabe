/*
 * Wraps a Mintegral reward video handler behind the RewardedAdapter interface and passes SDK
 * events on to a RewardListener. load checks the ready and loading states, sets up the SDK, parses
 * the unit id, creates the handler with the anonymous RewardVideoListener and starts the request.
 * show plays the video once isReady holds. The listener and the adapter methods share three flags:
 * loading runs from load until a load result arrives, showing runs from onAdShow until a close or
 * a show failure, and rewardPending gates click reporting.
 */
package com.pririvan.tkmob.adsource.mintegral;

import AdListenerHolder.RewardListener;
import com.pririvan.tkmob.core.api.RewardedAdapter;
import com.pririvan.tkmob.core.util.Logger;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.mbridge.msdk.out.MBRewardVideoHandler;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;
import com.mbridge.msdk.out.RewardVideoListener;

public class RewardVideoAd extends RewardedAdapter {
    private MBRewardVideoHandler rewardVideoHandler; // Mintegral reward video handler
    private volatile boolean loading = false; // is loading ad
    private boolean rewardPending = false; // set on load/show, cleared once a click has been reported
    private boolean showing = false; // reward video is showing
    private RewardListener listener;
    private RewardVideoListener rewardListener = new RewardVideoListener() {

        @Override
        public void onVideoLoadSuccess(MBridgeIds ids) {
            loading = false;
            rewardPending = true;
            Logger.debug("Mintegral,Reward onVideoLoadSuccess");
            if (listener != null) {
                listener.onAdLoadSuccess(MintegralHelper.sourceName);
            }
        }

        @Override
        public void onVideoLoadFail(MBridgeIds ids, String err) {
            loading = false;
            Logger.debug("Mintegral,Reward onVideoLoadFail: " + err);
            if (listener != null) {
                listener.onAdLoadFail(MintegralHelper.sourceName, err);
            }
        }

        @Override
        public void onVideoAdClicked(MBridgeIds ids) {
            Logger.debug("Mintegral,Reward onVideoAdClicked");
            // Only the first click after a load or show is passed on. Two clicks during one show
            // give a single onAdClicked, because the flag is cleared here and set again only by a
            // later load success or onAdShow.
            if (listener != null && rewardPending) {
                listener.onAdClicked(MintegralHelper.sourceName);
                rewardPending = false;
            }
        }

        @Override
        public void onAdShow(MBridgeIds ids) {
            rewardPending = true;
            showing = true;
            Logger.debug("Mintegral,Reward onAdShow");
            if (listener != null) {
                listener.onAdShowed(MintegralHelper.sourceName);
            }
        }

        @Override
        public void onAdClose(MBridgeIds ids, RewardInfo info) {
            Logger.debug("Mintegral,Reward onAdClose rewardInfo: " + info.toString());
            showing = false;
            if (listener != null) {
                // The completion flag from the SDK's RewardInfo is passed straight to the
                // listener.
                boolean isComplete = info.isCompleteView();
                listener.onAdClosed(MintegralHelper.sourceName, isComplete);
            }
        }

        @Override
        public void onShowFail(MBridgeIds ids, String err) {
            Logger.debug("Mintegral,Reward onShowFail: " + err);
            // A show failure goes through the same onAdClosed path with completion set to false,
            // so the listener sees no separate show-failure event.
            showing = false;
            if (listener != null) {
                listener.onAdClosed(MintegralHelper.sourceName, false);
            }
        }

        @Override
        public void onLoadSuccess(MBridgeIds ids) {
            // This load-success event sets the same flags as onVideoLoadSuccess but sends nothing
            // to the listener.
            loading = false;
            rewardPending = true;
            Logger.debug("Mintegral,Reward onInitSuccess");
        }

        @Override
        public void onVideoComplete(MBridgeIds ids) {

        }

        @Override
        public void onEndcardShow(MBridgeIds ids) {

        }
    };

    @Override
    public void release() {
        // Detaching the SDK listener stops later SDK events from reaching this adapter. load must
        // run again to create a new handler.
        if (rewardVideoHandler != null) {
            rewardVideoHandler.setRewardVideoListener(null);
        }
        rewardVideoHandler = null;
        loading = false;
        listener = null;
    }

    @Override
    public boolean isReady() {
        return rewardVideoHandler != null && rewardVideoHandler.isReady();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void load(Context ctx, RewardListener listener, Bundle serverParams) {
        // A second load is ignored, with no listener callback, while an ad is ready or a request
        // is in progress.
        if (isReady()) {
            Logger.warn("Mintegral, Reward is loadAd");
            return;
        }

        if (isLoading()) {
            Logger.warn("Mintegral, Reward is loading");
            return;
        }

        // The SDK is set up with the application context, while the given ctx goes to the handler.
        MintegralHelper.initSdk(ctx.getApplicationContext(), serverParams);
        final String[] unitIdInfo = MintegralHelper.getUnitIdParts(serverParams);
        // If the unit id lacks two parts, loading stays false and the new listener is not stored,
        // so no callback follows.
        if (unitIdInfo == null || unitIdInfo.length < 2) {
            Logger.error(" Mintegral, Reward unitId is null");
            return;
        }
        loading = true;
        this.listener = listener;
        rewardVideoHandler = new MBRewardVideoHandler(ctx, unitIdInfo[0], unitIdInfo[1]);
        // set mute
        rewardVideoHandler.playVideoMute(2);
        Logger.debug("Mintegral, load Reward Ad");
        rewardVideoHandler.setRewardVideoListener(rewardListener);
        rewardVideoHandler.load();
    }

    @Override
    public boolean isLoaded() {
        // True only between onAdShow and onAdClose or onShowFail.
        return showing;
    }

    @Override
    public boolean show(Activity activity) {
        // Because show relies on isReady, it returns false both before any load and after release.
        if (!isReady()) {
            Logger.warn("Mintegral,Reward showAd is not loadAd");
            return false;
        }

        rewardVideoHandler.show("1");
        return true;
    }
}
