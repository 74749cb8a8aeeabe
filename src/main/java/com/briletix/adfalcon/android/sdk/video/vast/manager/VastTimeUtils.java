/*
 * Converts VAST time values: seconds into an hh:mm:ss string, and an offset given as a percentage
 * or as hh:mm:ss with optional fraction into whole seconds.
 */
package com.briletix.adfalcon.android.sdk.video.vast.manager;

import com.briletix.adfalcon.android.sdk.util.ActivityUtil;
import com.briletix.adfalcon.android.sdk.util.DebugLog;

public class VastTimeUtils {
	public static String formatDuration(double durationSeconds) {
		String durationFormatted = "00:00:00";
		try {
			double hours = Math.floor(durationSeconds / 3600);
			double rem = durationSeconds - (hours * 60 * 60);
			double minutes = Math.floor(rem / 60);
			rem = rem - (minutes * 60);
			double seconds = rem;
				
			// %2d pads with spaces, which replace turns into zeros: 3725.4 gives hours 1, minutes
			// 2 and seconds 5.4 truncated to 5, so "01:02:05".
			durationFormatted = String.format("%2d:%2d:%2d", (int)hours, (int)minutes, (int)seconds).replace(" ", "0");
		} catch (Exception e) {
			DebugLog.logException(e);
		}
		return durationFormatted;
	}

	public static int parseOffsetSeconds(String strOffset, int duration) {
		int seconds = 0;
		try {
			if (strOffset != null && strOffset.length() != 0) {
				if (strOffset.contains("%")) {
					strOffset = strOffset.replace("%", "");
					int percent = ActivityUtil.parseInt(strOffset);
					// A percent offset scales the duration: "25%" of 120 gives 30, with fractional
					// results truncated.
					seconds = (int) (duration * (percent / 100.0));
				} else {
					// Expects three colon-separated fields and drops any fraction of seconds:
					// "00:01:30.500" gives 90; fewer fields throw and yield 0.
					String[] offset = strOffset.split(":");
					seconds = ActivityUtil.parseInt(offset[0]) * 60 * 60
							+ ActivityUtil.parseInt(offset[1]) * 60
							+ ActivityUtil.parseInt(strOffset.split(":")[2].split("\\.")[0]);
				}
			}                
		} catch (Exception e) {
			// a malformed offset counts as 0
		}
		return seconds;
	}
}
