/*
 * Loads one Mintegral native campaign through MBNativeHandler and renders it into one of four
 * layouts. load initialises the SDK, splits the params into placement and unit ids, replaces any
 * previous handler and requests a single campaign. adListener keeps the first campaign and stamps
 * the load time only when both app name and description are non-empty, otherwise reporting
 * NO_FILL. isReady then needs a handler, that campaign and a recent load time, and each render
 * method binds the campaign into its inflated layout and swaps it into the caller's container.
 */
package com.pririvan.tkmob.adsource.mintegral;

import AdListenerHolder.NativeListAdListener;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.pririvan.tkmob.R;
import com.pririvan.tkmob.core.TkAdError;
import com.pririvan.tkmob.core.api.NativeListAdapter;
import com.pririvan.tkmob.core.util.ImageLoader;
import com.pririvan.tkmob.core.util.Logger;
import com.pririvan.tkmob.core.util.TkMobUtils;
import com.pririvan.tkmob.core.view.MyMTGMediaView;
import com.mbridge.msdk.nativex.view.MBMediaView;
import com.mbridge.msdk.out.Campaign;
import com.mbridge.msdk.out.Frame;
import com.mbridge.msdk.out.MBNativeHandler;
import com.mbridge.msdk.out.MBridgeSDKFactory;
import com.mbridge.msdk.out.NativeListener;
import com.mbridge.msdk.widget.MBAdChoice;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class MintegralNativeAd extends NativeListAdapter {

	/**
	 * Set by load before the id check and cleared by release; adListener forwards load results and
	 * clicks to it.
	 */
	private NativeListAdListener loadCallback;
	/**
	 * First campaign from the last load; adListener nulls it again when the app name or
	 * description is empty, and release nulls it too.
	 */
	private Campaign campaign;
	private MBNativeHandler nativeHandler;
	/**
	 * Epoch milliseconds stamped only when a usable campaign arrives; isReady checks it, so a
	 * loaded ad stops being ready once it falls outside the isWithin3Hours window.
	 */
	private long loadTimeMillis;

	@Override
	public void release() {
		// Clears the handler and callback; the SDK-level release below runs only while a campaign
		// is held.
		releaseNativeHandler();
		loadCallback = null;
		if (campaign != null) {
			// Calls release on the SDK object returned by the factory, which is separate from this
			// ad's handler.
			MBridgeSDKFactory.getMBridgeSDK().release();
			campaign = null;
		}

	}

	/**
	 * Clears the handler's video cache before releasing it, then nulls the field so isReady fails;
	 * load calls it too, so each load gets a new handler.
	 */
	private void releaseNativeHandler() {
		if (nativeHandler != null) {
			nativeHandler.clearVideoCache();
			nativeHandler.release();
			nativeHandler = null;
		}
	}

	/**
	 * Fills the big layout, the only one that enables video refresh and tints text: the color
	 * passed as backgroundColor becomes the text color of the headline, body and call-to-action.
	 */
	@Override
	public boolean loadInto(Context context, FrameLayout adContainer,
			@ColorInt int backgroundColor, boolean needRegister) {
		if (!isReady()) {
			Logger.warn("Mtg, NativeAd not loaded");
			return false;
		}
		View nativeAdView = View.inflate(context,
				R.layout.view_big_native_ad_mintegral, null);
		ImageView iconImageView = (ImageView) nativeAdView
				.findViewById(R.id.app_icon);
		MBAdChoice adChoiceLayout = (MBAdChoice) nativeAdView
				.findViewById(R.id.ad_choices_container);
		// The cast requires the layout's media_container to be a MyMTGMediaView; the other render
		// methods make the same cast.
		MBMediaView mediaContainer = (MyMTGMediaView) nativeAdView
				.findViewById(R.id.media_container);
		TextView headlineTitle = (TextView) nativeAdView
				.findViewById(R.id.headline);
		TextView bodyText = nativeAdView.findViewById(R.id.body);
		TextView calltoActionText = (TextView) nativeAdView
				.findViewById(R.id.call_to_action);

		adChoiceLayout.setCampaign(campaign);
		mediaContainer.setIsAllowFullScreen(false);
		mediaContainer.setAllowScreenChange(false);
		mediaContainer.setSoundIndicatorVisibility(false);
		mediaContainer.setVideoSoundOnOff(false);
		mediaContainer.setAllowVideoRefresh(true);
		mediaContainer.setNativeAd(campaign);

		// Only this method treats an empty icon URL like a missing one; INVISIBLE keeps the icon's
		// space so the rest of the layout does not shift.
		if (TextUtils.isEmpty(campaign.getIconUrl())) {
			iconImageView.setVisibility(View.INVISIBLE);
		} else {
			ImageLoader.loadImage(campaign.getIconUrl(), iconImageView);
		}

		if (campaign.getAppName() == null) {
			headlineTitle.setVisibility(View.INVISIBLE);
		} else {
			headlineTitle.setVisibility(View.VISIBLE);
			headlineTitle.setText(campaign.getAppName());
			headlineTitle.setTextColor(backgroundColor);
		}
		if (campaign.getAppDesc() == null) {
			bodyText.setVisibility(View.INVISIBLE);
		} else {
			bodyText.setVisibility(View.VISIBLE);
			bodyText.setText(campaign.getAppDesc());
			bodyText.setTextColor(backgroundColor);
		}
		calltoActionText.setText(campaign.getAdCall());
		calltoActionText.setTextColor(backgroundColor);
		// Exact match only: with opaque white text the button gets the btn_press background and
		// loses its minimum height, while any other color keeps the layout's defaults.
		if (backgroundColor == Color.WHITE) {
			calltoActionText.setMinHeight(0);
			calltoActionText.setMinimumHeight(0);
			calltoActionText.setBackground(context.getResources().getDrawable(
					R.drawable.btn_press));
		}
		// Only the call-to-action view is handed to registerView, and with needRegister false no
		// view is handed to the handler.
		if (needRegister) {
			nativeHandler.registerView(calltoActionText, campaign);
		}

		// Removing old children first makes repeated calls replace the ad instead of stacking
		// copies.
		adContainer.removeAllViews();
		adContainer.addView(nativeAdView);

		return true;
	}

	/**
	 * Fills the dialog layout; unlike loadInto it keeps the layout's text colors, prefixes the
	 * body with "AD | " and hides the icon only when its URL is null.
	 */
	@Override
	public boolean attachTo(Context context, FrameLayout adContainer,
			boolean needRegister) {
		if (!isReady()) {
			Logger.warn("Mtg, NativeAd not loaded");
			return false;
		}
		View nativeAdView = View.inflate(context,
				R.layout.view_dialog_native_ad_mintegral, null);

		ImageView iconImageView = (ImageView) nativeAdView
				.findViewById(R.id.app_icon);
		MBAdChoice adChoiceLayout = (MBAdChoice) nativeAdView
				.findViewById(R.id.ad_choices_container);
		MBMediaView mediaContainer = (MyMTGMediaView) nativeAdView
				.findViewById(R.id.media_container);
		TextView headlineTitle = (TextView) nativeAdView
				.findViewById(R.id.headline);
		TextView bodyText = nativeAdView.findViewById(R.id.body);
		TextView calltoActionText = (TextView) nativeAdView
				.findViewById(R.id.call_to_action);

		adChoiceLayout.setCampaign(campaign);
		mediaContainer.setIsAllowFullScreen(false);
		mediaContainer.setAllowScreenChange(false);
		mediaContainer.setSoundIndicatorVisibility(false);
		mediaContainer.setVideoSoundOnOff(false);
		mediaContainer.setNativeAd(campaign);

		if (campaign.getIconUrl() == null) {
			iconImageView.setVisibility(View.INVISIBLE);
		} else {
			ImageLoader.loadImage(campaign.getIconUrl(), iconImageView);
		}

		if (campaign.getAppName() == null) {
			headlineTitle.setVisibility(View.INVISIBLE);
		} else {
			headlineTitle.setVisibility(View.VISIBLE);
			headlineTitle.setText(campaign.getAppName());
		}

		if (campaign.getAppDesc() == null) {
			bodyText.setVisibility(View.INVISIBLE);
		} else {
			bodyText.setVisibility(View.VISIBLE);
			bodyText.setText("AD | " + campaign.getAppDesc());
		}

		calltoActionText.setText(campaign.getAdCall());
		if (needRegister) {
			nativeHandler.registerView(calltoActionText, campaign);
		}

		adContainer.removeAllViews();
		adContainer.addView(nativeAdView);
		return true;
	}

	/**
	 * Fills the rectangle layout into a RelativeLayout and never calls registerView, since it
	 * takes no needRegister flag.
	 */
	@Override
	public boolean addTo(Context context, RelativeLayout adContainer) {
		if (!isReady()) {
			Logger.warn("Mtg, NativeAd not loaded");
			return false;
		}
		View nativeAdView = View.inflate(context,
				R.layout.view_rectangle_native_ad_mitegral, null);
		ImageView iconImageView = (ImageView) nativeAdView
				.findViewById(R.id.app_icon);
		MBAdChoice adChoiceLayout = (MBAdChoice) nativeAdView
				.findViewById(R.id.ad_choices_container);
		MBMediaView mediaContainer = (MyMTGMediaView) nativeAdView
				.findViewById(R.id.media_container);
		TextView headlineTitle = (TextView) nativeAdView
				.findViewById(R.id.headline);
		TextView bodyText = nativeAdView.findViewById(R.id.body);
		TextView calltoActionText = (TextView) nativeAdView
				.findViewById(R.id.call_to_action);

		adChoiceLayout.setCampaign(campaign);
		mediaContainer.setIsAllowFullScreen(false);
		mediaContainer.setAllowScreenChange(false);
		mediaContainer.setSoundIndicatorVisibility(false);
		mediaContainer.setVideoSoundOnOff(false);
		mediaContainer.setNativeAd(campaign);

		if (campaign.getIconUrl() == null) {
			iconImageView.setVisibility(View.INVISIBLE);
		} else {
			ImageLoader.loadImage(campaign.getIconUrl(), iconImageView);
		}

		if (campaign.getAppName() == null) {
			headlineTitle.setVisibility(View.INVISIBLE);
		} else {
			headlineTitle.setVisibility(View.VISIBLE);
			headlineTitle.setText(campaign.getAppName());
		}

		if (campaign.getAppDesc() == null) {
			bodyText.setVisibility(View.INVISIBLE);
		} else {
			bodyText.setVisibility(View.VISIBLE);
			bodyText.setText("AD | " + campaign.getAppDesc());
		}

		calltoActionText.setText(campaign.getAdCall());
		adContainer.removeAllViews();
		adContainer.addView(nativeAdView);
		return true;
	}

	/**
	 * Fills the medium layout; the whole ad view, not just an icon, replaces the children of
	 * iconContainer, and the body gets no "AD | " prefix.
	 */
	@Override
	public boolean fillView(Context context, FrameLayout iconContainer,
			boolean needRegister) {
		if (!isReady()) {
			Logger.warn("Mtg, NativeAd not loaded");
			return false;
		}
		View nativeAdView = View.inflate(context,
				R.layout.view_medium_native_ad_mintegral, null);
		ImageView iconImageView = (ImageView) nativeAdView
				.findViewById(R.id.app_icon);
		MBAdChoice adChoiceLayout = (MBAdChoice) nativeAdView
				.findViewById(R.id.ad_choices_container);
		MBMediaView mediaContainer = (MyMTGMediaView) nativeAdView
				.findViewById(R.id.media_container);
		TextView headlineTitle = (TextView) nativeAdView
				.findViewById(R.id.headline);
		TextView bodyText = nativeAdView.findViewById(R.id.body);
		TextView calltoActionText = (TextView) nativeAdView
				.findViewById(R.id.call_to_action);

		adChoiceLayout.setCampaign(campaign);
		mediaContainer.setIsAllowFullScreen(false);
		mediaContainer.setAllowScreenChange(false);
		mediaContainer.setSoundIndicatorVisibility(false);
		mediaContainer.setVideoSoundOnOff(false);
		mediaContainer.setNativeAd(campaign);

		if (campaign.getIconUrl() == null) {
			iconImageView.setVisibility(View.INVISIBLE);
		} else {
			ImageLoader.loadImage(campaign.getIconUrl(), iconImageView);
		}

		if (campaign.getAppName() == null) {
			headlineTitle.setVisibility(View.INVISIBLE);
		} else {
			headlineTitle.setVisibility(View.VISIBLE);
			headlineTitle.setText(campaign.getAppName());
		}

		if (campaign.getAppDesc() == null) {
			bodyText.setVisibility(View.INVISIBLE);
		} else {
			bodyText.setVisibility(View.VISIBLE);
			bodyText.setText(campaign.getAppDesc());
		}

		calltoActionText.setText(campaign.getAdCall());
		if (needRegister) {
			nativeHandler.registerView(calltoActionText, campaign);
		}
		iconContainer.removeAllViews();
		iconContainer.addView(nativeAdView);
		return true;
	}

	@Override
	public String getPlacementId() {
		// Always empty; the placement id lives only inside load.
		return "";
	}

	/**
	 * Each render method calls this first; it needs a live handler, a campaign that passed the
	 * name and description check, and a load time accepted by TkMobUtils.isWithin3Hours.
	 */
	@Override
	public boolean isReady() {
		return nativeHandler != null && campaign != null
				&& TkMobUtils.isWithin3Hours(loadTimeMillis);
	}

	@Override
	public void load(Context context, NativeListAdListener listener,
					  Bundle params) {
		// A null params or listener ends the load with only a log line; the caller gets no
		// callback.
		if (params == null) {
			Logger.error("Mintegral, native load params is null");
			return;
		}
		if (listener == null) {
			Logger.error("Mintegral, native load listener is null");
			return;
		}
		MintegralHelper.initSdk(context, params);
		this.loadCallback = listener;
		// For ids such as {"p1", "u1"}, p1 becomes the placement id and u1 the unit id; a null or
		// one-element array stops here without a callback, though loadCallback is already set.
		String[] ids = MintegralHelper.getUnitIdParts(params);
		if (ids == null || ids.length < 2) {
			Logger.error(" Mintegral,native unitId is null");
			return;
		}
		String placementId = ids[0];
		String unitId = ids[1];
		// The old handler's video cache and resources are freed before a new request is built.
		releaseNativeHandler();
		Map<String, Object> properties = MBNativeHandler.getNativeProperties(
				placementId, unitId);
		// One campaign per request, 720x480 video, video allowed; onAdLoaded depends on the single
		// campaign.
		properties.put("ad_num", 1);
		properties.put("native_video_width", 720);
		properties.put("native_video_height", 480);
		properties.put("videoSupport", true);
		nativeHandler = new MBNativeHandler(properties, context);
		// Both listeners are attached before load(), whose boolean is only logged; the real
		// outcome arrives through adListener.
		nativeHandler.setAdListener(adListener);
		nativeHandler.setTrackingListener(trackingListener);
		boolean success = nativeHandler.load();
		Logger.debug("Mtg, NativeHandle load -> " + success);
	}

	/**
	 * Turns SDK load, error and click events into NativeListAdListener calls, and is the only
	 * place that sets campaign from a load and stamps loadTimeMillis.
	 */
	private NativeListener.NativeAdListener adListener = new NativeListener.NativeAdListener() {
		@Override
		public void onAdLoaded(List<Campaign> ads, int adSource) {
			Logger.debug("Mtg, onAdLoadSuccess");
			if (ads != null && ads.size() > 0) {
				// ad_num is 1 in load, so only the first campaign is used.
				campaign = ads.get(0);
				Logger.debug("Mtg, AppName: " + campaign.getAppName());
				Logger.debug("Mtg, AppDesc: " + campaign.getAppDesc());
				Logger.debug("Mtg, AdCall: " + campaign.getAdCall());
				Logger.debug("Mtg, IconUrl: " + campaign.getIconUrl());
				Logger.debug("Mtg, IconDrawable: "
						+ campaign.getIconDrawable());
				Logger.debug("Mtg, ImageUrl(): " + campaign.getImageUrl());
				Logger.debug("Mtg, PackageName: "
						+ campaign.getPackageName());
				Logger.debug("Mtg, Size: " + campaign.getSize());
				Logger.debug("Mtg, Type: " + campaign.getType());
				Logger.debug("Mtg, Rating: " + campaign.getRating());
				if (loadCallback != null) {
					// Example: a campaign named "Puzzle" with an empty description is dropped,
					// campaign goes back to null and the caller gets NO_FILL, so isReady stays
					// false.
					if (campaign != null && !TextUtils.isEmpty(campaign.getAppName()) && !TextUtils.isEmpty(campaign.getAppDesc())) {
						loadTimeMillis = new Date().getTime();
						// The icon URL is passed as given, even when null or empty, and the last
						// argument is always null.
						loadCallback.onAdLoaded(campaign.getAppName(), campaign.getAppDesc(), campaign.getIconUrl(), null);
					} else {
						campaign = null;
						loadCallback.onAdFailed(TkAdError.NO_FILL);
					}
				}
			} else {
				// A null or empty campaign list is reported as NO_FILL.
				if (loadCallback != null)
					loadCallback.onAdFailed(TkAdError.NO_FILL);
			}
		}

		@Override
		public void onAdLoadError(String reason) {
			Logger.error("Mtg, onAdLoadError: " + reason);
			if (loadCallback != null)
				loadCallback.onAdFailed(MintegralHelper.mapErrorCode(reason));
		}

		@Override
		public void onAdClick(Campaign campaign) {
			Logger.debug("Mtg, onAdClick");
			// Every click is forwarded; nothing here limits it to the first one.
			if (loadCallback != null)
				loadCallback.onAdClicked();
		}

		@Override
		public void onAdFramesLoaded(List<Frame> frameList) {
			Logger.debug("Mtg, onAdFramesLoaded");
		}

		@Override
		public void onLoggingImpression(int adsourceType) {
			Logger.debug("Mtg, onLoggingImpression");
		}
	};

	/**
	 * Attached in load; every callback here only logs, and onInterceptDefaultLoadingDialog answers
	 * false.
	 */
	private NativeListener.NativeTrackingListener trackingListener = new NativeListener.NativeTrackingListener() {

		@Override
		public void onDownloadFinish(Campaign clickedCampaign) {
			Logger.debug("Mtg, onDownloadFinish");
		}

		@Override
		public void onDownloadProgress(int progress) {
			Logger.debug("Mtg, onDownloadProgress");
		}

		@Override
		public void onDownloadStart(Campaign clickedCampaign) {
			Logger.debug("Mtg, onDownloadStart");
		}

		@Override
		public void onFinishRedirection(Campaign clickedCampaign, String url) {
			Logger.debug("Mtg, onFinishRedirection");
		}

		@Override
		public boolean onInterceptDefaultLoadingDialog() {
			Logger.debug("Mtg, onInterceptDefaultLoadingDialog");
			return false;
		}

		@Override
		public void onRedirectionFailed(Campaign clickedCampaign, String url) {
			Logger.debug("Mtg, onRedirectionFailed");
		}

		@Override
		public void onDismissLoading(Campaign clickedCampaign) {
			Logger.debug("Mtg, onDismissLoading");
		}

		@Override
		public void onShowLoading(Campaign clickedCampaign) {
			Logger.debug("Mtg, onShowLoading");
		}

		@Override
		public void onStartRedirection(Campaign clickedCampaign, String url) {
			Logger.debug("Mtg, onStartRedirection");
		}

	};
}
