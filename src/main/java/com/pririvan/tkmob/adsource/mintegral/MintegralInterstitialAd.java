/*
 * Adapts a Mintegral interstitial video handler to FullScreenAdapter. load splits the params into
 * placement and unit ids, builds a handler, attaches the shared videoListener and starts the
 * fetch. That listener's callbacks update the loading, showing and ready flags and forward load,
 * open, close and click events to the caller's InterstitialAdCallback. isReady asks the handler
 * itself, so show plays only after the SDK reports a loaded ad, and release detaches the listener
 * so a later load starts fresh.
 */
package com.pririvan.tkmob.adsource.mintegral;

import AdListenerHolder.InterstitialAdCallback;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.pririvan.tkmob.core.api.FullScreenAdapter;
import com.pririvan.tkmob.core.util.Logger;
import com.mbridge.msdk.interstitialvideo.out.InterstitialVideoListener;
import com.mbridge.msdk.interstitialvideo.out.MBInterstitialVideoHandler;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;

public class MintegralInterstitialAd extends FullScreenAdapter {

	/**
	 * Created anew by each load that gets past the id check; release nulls it, which makes isReady
	 * false.
	 */
	private MBInterstitialVideoHandler videoHandler;
	/**
	 * Callback from the last load that reached the id check; release clears it, so every SDK
	 * callback null-checks it before use.
	 */
	private InterstitialAdCallback interstitialListenerHolder;

	/**
	 * Set when a load completes or an ad shows and cleared after the first forwarded click, so it
	 * gates click reporting, not show readiness.
	 */
	private boolean ready = false;

	@Override
	public void release() {
		if (videoHandler != null) {
			videoHandler.setInterstitialVideoListener(null);
		}
		videoHandler = null;
		loading = false;
		interstitialListenerHolder = null;
	}

	/**
	 * Volatile so writes from SDK callbacks are seen by callers of isLoading; true from handler
	 * creation until load success or failure.
	 */
	private volatile boolean loading = false;


	private volatile boolean showing = false;
	@Override
	public boolean isReady() {
		return videoHandler != null && videoHandler.isReady();
	}

    @Override
    public boolean isLoading() {
		return loading;
    }

    @Override
	public boolean isLoaded() {
		return showing;
	}

	@Override
	public boolean show(Activity activity) {
		if (!isReady()) {
			Logger.warn("Mintegral, Interstitial showAd is not loadAd");
			return false;
		}
		videoHandler.show();
		return true;
	}

	@Override
	public void load(Context context, InterstitialAdCallback listener, Bundle params) {
		// Both guards return without calling the listener, so a repeated request gets no callback
		// at all.
		if (isReady()) {
			Logger.warn("Mintegral, Interstitial is loadAd");
			return;
		}
		if (isLoading()) {
			Logger.warn("Mintegral, Interstitial is loading");
			return;
		}
		MintegralHelper.initSdk(context, params);
		// ids[0] is the placement id and ids[1] the unit id; a null or one-element array fails
		// here with loading still false, so load can be retried.
		String[] ids = MintegralHelper.getUnitIdParts(params);
		if (ids == null || ids.length < 2) {
			Logger.error(" Mintegral, Interstitial unitId is null");
			if (listener != null)
				listener.onLoadFailed(MintegralHelper.sourceName, "Mintegral, Interstitial unitId is null");
			return;
		}
		String placementId = ids[0];
		String unitId = ids[1];
		loading = true;
		this.interstitialListenerHolder = listener;
		videoHandler = new MBInterstitialVideoHandler(context, placementId, unitId);
		videoHandler.playVideoMute(2);
		Logger.debug("Mintegral, load Interstitial Ad");
		videoHandler.setInterstitialVideoListener(videoListener);
		videoHandler.load();
	}

	private InterstitialVideoListener videoListener = new InterstitialVideoListener() {

		@Override
		public void onVideoLoadSuccess(MBridgeIds ids) {
			showing = false;
			loading = false;
			ready = true;
			Logger.debug("Mintegral,Interstitial onVideoLoadSuccess");
			if (interstitialListenerHolder != null)
				interstitialListenerHolder.onLoadSuccess(MintegralHelper.sourceName);
		}

		@Override
		public void onVideoLoadFail(MBridgeIds ids, String errorMsg) {
			showing = false;
			loading = false;
			Logger.debug("Mintegral,Interstitial onVideoLoadFail: " + errorMsg);
			if (interstitialListenerHolder != null)
				interstitialListenerHolder.onLoadFailed(MintegralHelper.sourceName, errorMsg);
		}

		// Clears loading like onVideoLoadSuccess, but the caller's success callback comes only
		// from onVideoLoadSuccess.
		@Override
		public void onLoadSuccess(MBridgeIds ids) {
			showing = false;
			loading = false;
			ready = true;
			Logger.debug("Mintegral,Interstitial onInitSuccess");
		}

		@Override
		public void onAdShow(MBridgeIds ids) {
			ready = true;
			showing = true;
			Logger.debug("Mintegral,Interstitial onAdShow");
			if (interstitialListenerHolder != null)
				interstitialListenerHolder.onAdOpened();
		}

		@Override
		public void onShowFail(MBridgeIds ids, String message) {
			showing = false;
			Logger.debug("Mintegral,Interstitial onShowFail: " + message);
			// A failed show reaches the caller as onAdClosed, the same call a normal close makes.
			if (interstitialListenerHolder != null)
				interstitialListenerHolder.onAdClosed();
		}

		@Override
		public void onVideoComplete(MBridgeIds ids) {
		}

		@Override
		public void onAdCloseWithIVReward(MBridgeIds ids, RewardInfo rewardInfo) {
		}

		@Override
		public void onAdClose(MBridgeIds ids, RewardInfo mBridgeRewardInfo) {
			showing = false;
			Logger.debug("Mintegral,Interstitial onAdClose: ");
			if (interstitialListenerHolder != null)
				interstitialListenerHolder.onAdClosed();
		}

		// Reports only the first click after a load or show
		@Override
		public void onVideoAdClicked(MBridgeIds ids) {
			Logger.debug("Mintegral,Interstitial onVideoAdClicked");
			if (interstitialListenerHolder != null && ready) {
				interstitialListenerHolder.onAdClicked();
				ready = false;
			}
		}

		@Override
		public void onEndcardShow(MBridgeIds ids) {
		}
	};
}
