/*
 * Shows the ad's fallback companion as an end card centred in a view that fills its parent.
 * bindScene builds the card once, the card's web view is resumed or paused as the view is shown or
 * hidden, and reset pauses it before the base class removes the children.
 */
package com.briletix.adfalcon.android.sdk.video.vast.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.briletix.adfalcon.android.sdk.R;
import com.briletix.adfalcon.android.sdk.util.ActivityUtil;
import com.briletix.adfalcon.android.sdk.util.DebugLog;
import com.briletix.adfalcon.android.sdk.video.vast.model.VastAd2;
import com.briletix.adfalcon.android.sdk.AdContentView;

public class EndCardAdView extends BaseAdView {

	private AdContentView endCardContent;

	public EndCardAdView(Context context) {
		super(context);
	}

	public EndCardAdView(Context context, VastVideoPlayer vastPlayer) {
		super(context, vastPlayer);
	}

	private void addEndCardView(VastAd2 ad) throws Exception {
		// Skips building when an end card container is already in this view's tree, so repeated
		// binds add at most one card.
		if (ad != null && ad.getFallbackCompanionAd() != null && findViewById(R.id.end_card_container) == null) {
			RelativeLayout endCardContainer = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.vast_player_end_card_container, null);
			endCardContent = ad.getFallbackCompanionAd().loadWebView(getContext(), getVastPlayer());
			// Fill the parent unless both dimensions are given
			int height = -1;
			int width = -1;
			// Both sizes must be positive, e.g. 300x250dp is converted to pixels; if either is 0,
			// both stay -1, which equals MATCH_PARENT.
			if (ad.getFallbackCompanionAd().getHeight() > 0 && ad.getFallbackCompanionAd().getWidth() > 0) {
				height = ActivityUtil.dpToPx(getContext(), ad.getFallbackCompanionAd().getHeight());
				width = ActivityUtil.dpToPx(getContext(), ad.getFallbackCompanionAd().getWidth());
			}

			RelativeLayout.LayoutParams rcParams = new RelativeLayout.LayoutParams(width, height);
			rcParams.addRule(RelativeLayout.CENTER_IN_PARENT);

			// removeAllViews detaches the content along with any siblings from a parent left by an
			// earlier bind, since a view can have only one parent.
			if (endCardContent.getParent() != null) {
				((ViewGroup) endCardContent.getParent()).removeAllViews();
			}
			endCardContainer.addView(endCardContent, rcParams);
			addView(endCardContainer, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		}
	}

	@Override
	public void bindScene(VastAd2 ad) {
		super.bindScene(ad);

		try {
			addEndCardView(ad);
		} catch (Exception e) {
			DebugLog.logException(e);
		}

	}

	@Override
	public void setVisibleAnimated(boolean visible, boolean animated, int secondsDelay) {
		super.setVisibleAnimated(visible, animated, secondsDelay);
		// Keeps the end card's web view running only while the card is shown.
		if (getScene() != null && getScene().getFallbackCompanionAd() != null) {
			if (visible) {
				getScene().getFallbackCompanionAd().resumeWebView();
			} else {
				getScene().getFallbackCompanionAd().pauseWebView();
			}
		}
	}

	@Override
	public void reset() {
		try {
			// Pausing first stops the card's web view before super removes it from the tree; an
			// exception is logged so the removal still happens.
			if (endCardContent != null) {
				endCardContent.onPause();
			}
		} catch (Exception e) {
			DebugLog.logException(e);
		}
		super.reset();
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
