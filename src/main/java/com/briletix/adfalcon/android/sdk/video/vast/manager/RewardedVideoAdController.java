/*
 * Loads and shows a rewarded VAST video ad. requestAd creates a VastAdLoader that reports back
 * through the VastManagerListener callbacks, and onAdLoaded stores the parsed VastDocument that
 * hasVastResponse checks. showAd passes the controller to ADFActivity through a static
 * VastActivityHandler and then launches that activity. onDestroy and onDetach clear the loader,
 * document and player, so a new request can start. The class is abstract, and onAdError, which
 * showAd calls, is left to subclasses.
 */
package com.briletix.adfalcon.android.sdk.video.vast.manager;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.briletix.adfalcon.android.sdk.ADFActivity;
import com.briletix.adfalcon.android.sdk.AdRequest2;
import com.briletix.adfalcon.android.sdk.DeviceScreen;
import com.briletix.adfalcon.android.sdk.constant.AdErrorCode;
import com.briletix.adfalcon.android.sdk.helper.TrackerHelper;
import com.briletix.adfalcon.android.sdk.util.ActivityUtil;
import com.briletix.adfalcon.android.sdk.util.DebugLog;
import com.briletix.adfalcon.android.sdk.video.vast.model.VastDocument;
import com.briletix.adfalcon.android.sdk.video.vast.player.VastVideoPlayer;
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

public abstract class RewardedVideoAdController implements VastManagerListener {

	/**
	 * Stays null until onAdLoaded runs, and reset sets it back to null.
	 */
	private VastDocument vastResponse;

	private VastVideoPlayer vastPlayer;

	private VastAdLoader adRequest;

	private Context context;

	public RewardedVideoAdController(Context context) {
		this.setContext(context);
	}

	/**
	 * The loader is asked to reset before the field is cleared, because after setAdRequest(null)
	 * it can no longer be reached. Clearing the player through setVastPlayer(null) skips the
	 * listener wiring.
	 */
	private void reset() {
		if (this.getAdRequest() != null) {
			this.getAdRequest().reset();
		}
		this.setAdRequest(null);
		this.setVastResponse(null);
		this.setVastPlayer(null);
	}

	public boolean hasVastResponse() {
		return this.getVastResponse() != null;
	}

	public void onDestroy(Context c) {
		this.reset();
	}

	@Override
	public boolean canRedirect(VastAdLoader adFalconBaseRequest) {
		// Every redirect the loader asks about is allowed.
		return true;
	}

	@Override
	public void onAdLoaded(VastAdLoader adFalconBaseRequest, VastDocument vastReponse) {
		this.setVastResponse(vastReponse);
	}



	@Override
	public void onRedirectRequested(VastAdLoader adFalconBaseRequest) {
	}

	@Override
	public void onAdErrorWithDetails(VastAdLoader c, AdErrorCode errorCode, String errorMessage, ArrayList<String> errorTrackers) {
		// The trackers are copied into a Vector for TrackerHelper. Any failure is only logged, so
		// reporting an error never throws back into the caller.
		try {
			if (errorTrackers != null) {
				new TrackerHelper(this.getContext(), new Vector<String>(errorTrackers)).sendTrackers(null, null);
			}
		} catch (Exception error) {
			DebugLog.logException(error);
		}
	}


	public Context getContext() {
		return context;
	}

	public VastAdLoader getAdRequest() {
		return adRequest;
	}

	public void onDetach(Context c) {
		this.reset();
	}

	public VastDocument getVastResponse() {
		return vastResponse;
	}

	public void requestAd(String url, AdRequest2 request) {
		try {
			// A request is refused only when the current loader has already sent one. A loader
			// that has not sent yet is simply replaced.
			if (this.getAdRequest() != null && this.getAdRequest().isRequestSent()) {
				DebugLog.logError("Ad is already loading");
				return;
			}
			// The loader is created before the thread check so that the error callback below gets
			// a non-null loader.
			this.setAdRequest(new VastAdLoader(this.getContext(), this));

			// Requests made off the main thread fail with GENERIC_SDK_ERROR and no network call.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				onAdErrorWithDetails(this.getAdRequest(), AdErrorCode.GENERIC_SDK_ERROR, "Rewarded Video Ad should be requested from UI thread", null);
				return;
			}

			DeviceScreen ds = DeviceScreen.getInstance(this.getContext());
			this.getAdRequest().load(url, request, ds);
		} catch (IOException | NetworkErrorException error) {
			onAdErrorWithDetails(this.getAdRequest(), AdErrorCode.COMMUNICATION_ERROR, "Please check your internet connection", null);
			DebugLog.logException(error);
		} catch (Exception error) {
			onAdErrorWithDetails(this.getAdRequest(), AdErrorCode.GENERIC_SDK_ERROR, error.getMessage(), null);
			DebugLog.logException(error);
		}
	}

	public void onAttach(Context c) {
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public VastVideoPlayer getVastPlayer() {
		return vastPlayer;
	}

	/**
	 * Registers this controller as the player's listener. A null player is accepted and just
	 * clears the field.
	 */
	public void setVastPlayer(VastVideoPlayer vastPlayer) {
		this.vastPlayer = vastPlayer;
		if (this.vastPlayer != null) {
			this.vastPlayer.setVastControllerListener(this);
		}
	}

	public void setAdRequest(VastAdLoader adRequest) {
		this.adRequest = adRequest;
	}

	public void setVastResponse(VastDocument vastResponse) {
		this.vastResponse = vastResponse;
	}

	/**
	 * The handler is assigned to ADFActivity's static field before the launch, so the new activity
	 * can find this controller. Without a network nothing is launched and COMMUNICATION_ERROR is
	 * reported.
	 */
	public void showAd(Activity activity) {
		try {
			if (ActivityUtil.isNetworkAvailable(activity)) {
				ADFActivity.activityHandler = new VastActivityHandler(this);
				startActivityWithBrandSafety(activity, new Intent(activity, ADFActivity.class));
			} else {
				onAdError(getAdRequest(), AdErrorCode.COMMUNICATION_ERROR, "No internet connection is available, so the rewarded video ad will not be shown");
			}
		} catch (Exception error) {
			DebugLog.logException(error);
			onAdError(getAdRequest(), AdErrorCode.GENERIC_SDK_ERROR, error.getMessage());
		}

	}

	/**
	 * A null intent returns quietly. Otherwise the intent goes to the brand-safety click detection
	 * before the activity starts.
	 */
	public static void startActivityWithBrandSafety(Activity activity, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
		if (intent == null) {
			return;
		}
		BrandSafetyUtils.detectAdClick(intent, "com.briletix.adfalcon.android.sdk");
		activity.startActivity(intent);
	}
}
