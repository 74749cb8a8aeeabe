/*
 * Shows a bottom bar over the video with a progress bar, a label that counts down the remaining
 * time, and an optional small learn-more web view taken from the ad's VAST resource. hide()
 * inflates the bar layout and looks up the progress bar and label, so it must run before bindScene
 * and onProgress; otherwise their calls throw and are only logged. bindScene sets the initial
 * maximum and label and adds the learn-more view, then onProgress keeps the bar and label current.
 * The resource's web view is resumed or paused as the bar is shown or hidden.
 */
package com.briletix.adfalcon.android.sdk.video.vast.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briletix.adfalcon.android.sdk.R;
import com.briletix.adfalcon.android.sdk.util.ActivityUtil;
import com.briletix.adfalcon.android.sdk.util.DebugLog;
import com.briletix.adfalcon.android.sdk.video.vast.model.VastResource;
import com.briletix.adfalcon.android.sdk.video.vast.model.VastAd2;

import java.util.Locale;

public class BottomBarAdView extends BaseAdView {

	private ProgressBar progressBar;
	private TextView advertiserTxtView;
	private WebView learnMoreView;

	public BottomBarAdView(Context context) {
		super(context);
	}

	public BottomBarAdView(Context context, VastVideoPlayer vastPlayer) {
		super(context, vastPlayer);
	}

	private void addLearnMoreView(VastAd2 ad) throws Exception {
		VastResource resource = ad.getAdInfo().getVastResource();
		// Built only for a resource with a click-through and only once per view.
		if (resource != null && resource.getClickThrough() != null && getLearnMoreView() == null) {
			// Resources larger than 200x40dp are not shown, e.g. a 320x50 resource is skipped
			// while 120x30 fits.
			if ((resource.getWidth() > 200) || (resource.getHeight() > 40)) {
				return;
			}
			int width = ActivityUtil.dpToPx(getContext(), resource.getWidth());
			int height = ActivityUtil.dpToPx(getContext(), resource.getHeight());
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
			params.addRule(ALIGN_PARENT_RIGHT);
			params.addRule(CENTER_VERTICAL);
			params.rightMargin = ActivityUtil.dpToPx(getContext(), 5);
			// A load failure is printed and leaves the view null, which the following check turns
			// into an early return.
			try {
				setLearnMoreView(ad.getAdInfo().getVastResource().loadWebView(getContext(), getVastPlayer()));
				getLearnMoreView().setLayoutParams(params);
				ad.getAdInfo().getVastResource().attachPlayer(getVastPlayer());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (getLearnMoreView() == null) {
				return;
			}
			// Detaches a web view reused from an earlier bind, since a view can have only one
			// parent.
			if (getLearnMoreView().getParent() != null) {
				((ViewGroup) getLearnMoreView().getParent()).removeView(getLearnMoreView());
			}
			addView(getLearnMoreView());
		}
	}

	private void initAdvertiserView() throws Exception {
		setAdvertiserTxtView((TextView) findViewById(R.id.advertiser_txt_view));
	}

	private void initProgressBar() throws Exception {
		setProgressBar((ProgressBar) findViewById(R.id.progress_bar));
	}

	@Override
	public void bindScene(VastAd2 ad) {
		try {
			super.bindScene(ad);
			addLearnMoreView(ad);
			// This maximum comes from the player's duration; onProgress later replaces it with the
			// duration each tick reports.
			getProgressBar().setMax(getVastPlayer().getDuration());
			getAdvertiserTxtView().setText("Ad by ExampleNet");
		} catch (Exception e) {
			DebugLog.logException(e);
		}
	}

	@Override
	public void setVisibleAnimated(boolean visible, boolean animated, int secondsDelay) {
		super.setVisibleAnimated(visible, animated, secondsDelay);
		// Resumes or pauses whenever the resource exists, even if its learn-more view was never
		// added because of the size limit.
		if(getScene() != null && getScene().getAdInfo() != null && getScene().getAdInfo().getVastResource() != null) {
			if (visible) {
				getScene().getAdInfo().getVastResource().resumeWebView();
			} else {
				getScene().getAdInfo().getVastResource().pauseWebView();
			}
		}
	}

	@Override
	public void hide() {
		try {
			// The bar's layout is built while the view is GONE, so it is ready before the view is
			// shown.
			super.hide();
			if (findViewById(R.id.bottom_container) == null) {
				View bottomContainer = LayoutInflater.from(getContext()).inflate(R.layout.vast_player_bottom_container, null);
				addView(bottomContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			}
			// The views are looked up again on every call, so a container added here is picked up
			// at once.
			initProgressBar();
			initAdvertiserView();
			invalidate();
		} catch (Exception e) {
			DebugLog.logException(e);
		}
	}

	@Override
	public void onProgress(int millis, int duration) {
		try {
			super.onProgress(millis, duration);
			getProgressBar().setProgress(millis);
			getProgressBar().setMax(duration);
			// E.g. duration 30 and position 12 give "Ad: Remaining 18 s"; once the position
			// reaches the duration the advertiser label returns.
			int remainingTime = duration - millis;
			if (remainingTime > 0) {
				getAdvertiserTxtView().setText(String.format(Locale.getDefault(), "Ad: Remaining %d s", remainingTime));
			} else {
				getAdvertiserTxtView().setText("Ad by ExampleNet");
			}
		} catch (Exception e) {
			DebugLog.logException(e);
		}
	}

	public TextView getAdvertiserTxtView() {
		return advertiserTxtView;
	}

	public WebView getLearnMoreView() {
		return learnMoreView;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public void setAdvertiserTxtView(TextView advertiserTxtView) {
		this.advertiserTxtView = advertiserTxtView;
	}

	public void setLearnMoreView(WebView learnMoreView) {
		this.learnMoreView = learnMoreView;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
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
