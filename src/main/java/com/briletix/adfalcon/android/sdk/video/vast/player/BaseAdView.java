/*
 * Base for the overlay views drawn over the VAST video player, holding weak references to the
 * player and the bound ad and turning playback progress into timed show and hide. showTime and
 * hiddenTime are thresholds compared with each progress position: a positive value is armed, and
 * -1 (after firing) or 0 (after reset) is disarmed. scheduleShow, onProgress and a positive-delay
 * show read the bound ad, so bindScene must run first. Each time the view is shown, the hidden
 * time is re-armed from the latest progress position.
 */
package com.briletix.adfalcon.android.sdk.video.vast.player;

import android.animation.Animator;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.briletix.adfalcon.android.sdk.util.DebugLog;
import com.briletix.adfalcon.android.sdk.video.vast.model.VastAd2;

import java.lang.ref.WeakReference;

public abstract class BaseAdView extends RelativeLayout implements VastView {
	/**
	 * Weak references keep this view from holding the player and ad alive; the getters return null
	 * once they are collected or if never set.
	 */
	private WeakReference<VastVideoPlayer> vastPlayer;
	private WeakReference<VastAd2> scene;

	private int showTime;
	private int hiddenTime;

	public BaseAdView(Context context) {
		super(context);
	}

	public BaseAdView(Context context, VastVideoPlayer vastPlayer) {
		super(context);
		setVastPlayer(vastPlayer);
	}

	@Override
	public void scheduleShow(int delay) {
		// The ad duration holds the last reported progress position, so the delay counts from
		// there, e.g. last position 5000 and delay 2000 give a show time of 7000.
		setShowTime(delay + getScene().getAdDuration());
	}

	@Override
	public void onReady(int millis, int duration) {
	}

	@Override
	public void onProgress(int millis, int duration) {
		// Records the latest position on the ad so scheduleShow and setVisibleAnimated can offset
		// from it.
		getScene().setAdDuration(millis);

		// Hide once the hidden time has passed, otherwise show once the show time has passed
		if (millis > getHiddenTime() && getHiddenTime() > 0) {
			setHiddenTime(-1);
			setVisibleAnimated(false, true, -1);
		} else if (millis > getShowTime() && getShowTime() > 0) {
			setShowTime(-1);
			setVisibleAnimated(true, true, 3);
		}
	}

	@Override
	public void bindScene(VastAd2 ad) {
		setScene(ad);
	}

	@Override
	public void setVisibleAnimated(boolean visible, boolean animated, int secondsDelay) {
		try {
			// Cancels any running fade before timing and visibility are changed for the new
			// request.
			clearAnimation();
			if (visible) {
				if (secondsDelay > 0) {
					// E.g. a delay of 3 at last position 5000 arms hiding at 5003; a delay of 0 or
					// -1 keeps the view up with no automatic hide.
					setHiddenTime(secondsDelay + getScene().getAdDuration());
				} else {
					setHiddenTime(-1);
				}
			} else {
				setHiddenTime(-1);
			}

			if (visible) {
				bringToFront();
			}

			if (animated) {
				animate().alpha(visible ? 1f : 0f).setDuration(128).setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
						// Making the view VISIBLE at the start lets a fade-in from INVISIBLE or
						// GONE be seen; a fade-out ends INVISIBLE, which keeps its layout space,
						// unlike hide().
						setVisibility(VISIBLE);
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						setVisibility(visible ? VISIBLE : INVISIBLE);
					}

					@Override
					public void onAnimationCancel(Animator animation) {

					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}
				}).start();
			} else {
				setVisibility(visible ? VISIBLE : INVISIBLE);
			}
		} catch (Exception e) {
			DebugLog.logException(e);
		}
	}

	@Override
	public void hide() {
		setVisibility(View.GONE);
	}

	@Override
	public void reset() {
		// Both thresholds become 0, which fails the greater-than-zero checks in onProgress, so
		// nothing fires until they are armed again.
		removeAllViews();
		setShowTime(0);
		setHiddenTime(0);
	}

	public int getHiddenTime() {
		return hiddenTime;
	}

	public VastAd2 getScene() {
		return scene == null ? null : scene.get();
	}

	public int getShowTime() {
		return showTime;
	}

	public VastVideoPlayer getVastPlayer() {
		return vastPlayer == null ? null : vastPlayer.get();
	}

	public void setHiddenTime(int hiddenTime) {
		this.hiddenTime = hiddenTime;
	}

	public void setScene(VastAd2 scene) {
		this.scene = new WeakReference<>(scene);
	}

	public void setShowTime(int showTime) {
		this.showTime = showTime;
	}

	public void setVastPlayer(VastVideoPlayer vastPlayer) {
		this.vastPlayer = new WeakReference<>(vastPlayer);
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
