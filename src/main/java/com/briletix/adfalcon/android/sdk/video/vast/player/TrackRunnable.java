/*
 * Samples the video view once per tracking tick on the view's thread. While the video is playing,
 * each new whole second goes to the player's onTimeChanged and is stored in the posting
 * TrackTask's shared lastPosition, so a repeated second is dropped. Once playback stops within
 * half a second of a duration longer than one second, progress is filled and completion is
 * reported.
 */
package com.briletix.adfalcon.android.sdk.video.vast.player;

import com.briletix.adfalcon.android.sdk.util.DebugLog;

class TrackRunnable implements Runnable {
	TrackRunnable(TrackTask task) {
		this.task = task;
	}

	final TrackTask task;

	@Override
	public void run() {
		try {
			// Milliseconds are floored to whole seconds, so 2999 ms gives 2.
			int currentTime = (int) Math.floor(task.player.getVideoPlayer()
					.getCurrentPosition() / 1000.0f);
			DebugLog.logDebug("Timer: "
					+ task.player.getVideoPlayer().getCurrentPosition()
					+ ", duration: "
					+ task.player.getVideoPlayer().getDuration()
					+ ", currentTime: " + currentTime + ", lastTime: "
					+ task.lastPosition);

			if (task.player.getVideoPlayer().isPlaying()) {
				if (currentTime != task.lastPosition) {
					task.player.onTimeChanged(currentTime);
					task.lastPosition = currentTime;
				}
			} else if ((task.player.getPlayerStatus() == VastVideoPlayer.PlayerStatus.PLAYING)
					&& (task.player.getVideoPlayer().getCurrentPosition() > 1000)
					&& (task.player.getVideoPlayer().getDuration() > 1000)
					&& (Math.abs(task.player.getVideoPlayer()
							.getCurrentPosition()
							- task.player.getVideoPlayer().getDuration()) < 500)) {
				// Each container gets the duration as both the position and the total, so a 30 s
				// video shows 30 of 30.
				for (VastView cont : task.player.containers) {
					cont.onProgress(task.player.getDuration(),
							task.player.getDuration());
				}
				task.player.reportComplete();
			}
		} catch (Exception e) {
			DebugLog.logException(e);
		}
	}
}
