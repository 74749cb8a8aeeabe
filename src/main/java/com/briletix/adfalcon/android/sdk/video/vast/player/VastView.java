/*
 * Contract for the player's overlay views: bind an ad, drive timed visibility from playback
 * progress, hide, and reset.
 */
package com.briletix.adfalcon.android.sdk.video.vast.player;

import com.briletix.adfalcon.android.sdk.video.vast.model.VastAd2;

public interface VastView {


	void bindScene(VastAd2 ad);

    void setVisibleAnimated(boolean visible, boolean animated, int secondsDelay);

	void hide();

	void scheduleShow(final int delay);

	void onReady(int width, int height);

	void reset();

	void onProgress(int millis, int duration);
}
