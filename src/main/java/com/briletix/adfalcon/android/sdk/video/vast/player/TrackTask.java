/*
 * Background Timer tick that posts a TrackRunnable onto the player's thread; lastPosition starts
 * at -1, so a first sample of second 0 counts as new.
 */
package com.briletix.adfalcon.android.sdk.video.vast.player;

import com.briletix.adfalcon.android.sdk.util.DebugLog;

import java.util.TimerTask;

class TrackTask extends TimerTask {
	TrackTask(VastVideoPlayer player) {
		this.player = player;
	}

	final VastVideoPlayer player;
	int lastPosition = -1;

	@Override
	public void run() {
		try {
			player.post(new TrackRunnable(this));
		} catch (Exception e) {
			DebugLog.logException(e);
		}
	}
}
