/*
 * Shows the ad's companion banner as a panel pinned to the right edge over the video, built once
 * when an ad is bound and moved by animating its horizontal translation. A 20dp arrow tab stays
 * tappable: a tap retracts a fully shown banner or brings it back. During playback, show and hide
 * requests slide the banner rather than hiding the whole view, and the banner's web view is
 * resumed or paused to match. The bannerVisible flag plus the view's own visibility decide whether
 * the banner counts as shown.
 */
package com.briletix.adfalcon.android.sdk.video.vast.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.briletix.adfalcon.android.sdk.R;
import com.briletix.adfalcon.android.sdk.util.ActivityUtil;
import com.briletix.adfalcon.android.sdk.util.DebugLog;
import com.briletix.adfalcon.android.sdk.video.vast.model.VastAd2;
import com.briletix.adfalcon.android.sdk.AdContentView;

public class BannerAdView extends BaseAdView {

	private AdContentView bannerContent;
	private boolean bannerVisible;

	public BannerAdView(Context context) {
		super(context);
	}

	public BannerAdView(Context context, VastVideoPlayer vastPlayer) {
		super(context, vastPlayer);
	}

	@Override
	public void onProgress(int millis, int duration) {
		// Clearing the hidden time before calling super means the base class's hide branch cannot
		// fire on the same tick, so only the banner retracts and the view itself stays visible.
		if (millis > getHiddenTime() && getHiddenTime() > 0) {
			setHiddenTime(-1);
			slideBannerOut();
		}

		super.onProgress(millis, duration);

	}

	private void addBannerView(VastAd2 ad) throws Exception {
		// Skips building when a view with the banner container id is already in this view's tree,
		// so repeated binds add at most one banner.
		if (ad != null && ad.getCompanionAd() != null && findViewById(R.id.banner_container) == null) {
			RelativeLayout bannerContainer = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.vast_player_banner_container, null);
			ImageView arrowView = bannerContainer.findViewById(R.id.arrow_img_view);
			bannerContent = ad.getCompanionAd().loadWebView(getContext(), getVastPlayer());
			int height = ActivityUtil.dpToPx(getContext(), ad.getCompanionAd().getHeight());
			int width = ActivityUtil.dpToPx(getContext(), ad.getCompanionAd().getWidth());
			arrowView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A translation of 0 means the banner is fully slid in; any other value,
					// including mid-animation, brings it back and re-arms the hidden time at the
					// current playback position plus 4.
					if (bannerContent.getTranslationX() == 0) {
						slideBannerOut();
					}
					else {
						setVisibleAnimated(true, true, 4);
					}
				}
			});
			// The tab is 20dp wide, as tall as the banner and right-aligned, so it sits over the
			// banner's right edge.
			RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(ActivityUtil.dpToPx(getContext(), 20), height);
			imageViewParams.addRule(ALIGN_PARENT_RIGHT);
			arrowView.setLayoutParams(imageViewParams);

			RelativeLayout.LayoutParams rcParams = new RelativeLayout.LayoutParams(width, height);
			rcParams.addRule(ALIGN_PARENT_RIGHT);

			// Start with the banner pushed off to the right
			bannerContent.setTranslationX(width);
			// A view can have only one parent, so a content view reused from an earlier bind must
			// be detached or addView would throw.
			if (bannerContent.getParent() != null) {
				((ViewGroup) bannerContent.getParent()).removeView(bannerContent);
			}
			bannerContainer.addView(bannerContent, rcParams);
			addView(bannerContainer);
		}
	}

	private void slideBannerOut() {
		ImageView arrowView = findViewById(R.id.arrow_img_view);
		// Without a built banner (no companion, a failed load, or after reset) there is nothing to slide.
		if (arrowView == null) return;
		arrowView.setImageResource(R.drawable.left_arrow);
		bannerContent.clearAnimation();
		// Sliding out leaves only the rightmost 20dp of the view width uncovered by the offset,
		// e.g. 1080px wide at density 3 gives a translation of 1080 - 60 = 1020px; bringing the
		// arrow to front keeps it above the moved banner for taps.
		bannerContent.animate().translationX(getWidth() - ActivityUtil.dpToPx(getContext(), 20)).setDuration(500).start();
		arrowView.bringToFront();
		setBannerVisible(false);
	}

	/**
	 * Mirrors slideBannerOut, returning the banner to translation 0, flipping the arrow icon and
	 * marking the banner as shown.
	 */
	private void slideBannerIn() {
		ImageView arrowView = findViewById(R.id.arrow_img_view);
		if (arrowView == null) return;
		arrowView.setImageResource(R.drawable.right_arrow);
		bannerContent.clearAnimation();
		bannerContent.animate().translationX(0).setDuration(500).start();
		arrowView.bringToFront();
		setBannerVisible(true);
	}

	@Override
	public void bindScene(VastAd2 ad) {
		super.bindScene(ad);

		// A failure building the banner is only logged, leaving no arrow view, so later slide
		// calls return early.
		try {
			addBannerView(ad);
		} catch (Exception e) {
			DebugLog.logException(e);
		}
	}

	@Override
	public void setVisibleAnimated(boolean visible, boolean animated, int secondsDelay) {
		// After the player failed or ended, the view's visibility follows the request and the
		// banner only slides in when shown. During playback the view is only ever made visible (a
		// delay of -1 becomes 3), and a hide request just retracts the banner.
		if (getVastPlayer().getPlayerStatus() == VastVideoPlayer.PlayerStatus.FAIL
				|| getVastPlayer().getPlayerStatus() == VastVideoPlayer.PlayerStatus.END) {
			super.setVisibleAnimated(visible, animated,secondsDelay);
			if(visible) {
				slideBannerIn();
			}
		}else{
			if(visible){
				super.setVisibleAnimated(true, animated, secondsDelay == -1 ? 3 : secondsDelay);
			}
			if(visible){
				slideBannerIn();
			}else{
				slideBannerOut();
			}
		}

		// The companion web view runs only while the banner is both marked visible and this view
		// is VISIBLE.
		if (getScene() != null && getScene().getCompanionAd() != null) {
			if (isBannerShown()) {
				getScene().getCompanionAd().resumeWebView();
			}else {
				getScene().getCompanionAd().pauseWebView();
			}
		}
	}

	public boolean isBannerShown(){
		return bannerVisible && getVisibility() == VISIBLE;
	}

	@Override
	public void reset() {
		try {
			// The banner content is paused before super removes all child views; an exception here
			// is logged so the removal still happens.
			if (bannerContent != null) {
				bannerContent.onPause();
			}
		} catch (Exception e) {
			DebugLog.logException(e);
		}
		super.reset();
	}

	public void setBannerVisible(boolean bannerVisible) {
		this.bannerVisible = bannerVisible;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (false) {
			setMeasuredDimension(0, 0);
		}else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
