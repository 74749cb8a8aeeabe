package com.hyphenate.easeui.utils;

import android.content.Context;

/**
 * How much longer a voice bubble grows with the clip's length: 4 dp a second up to 60 seconds.
 */
public class EaseVoiceLengthUtils {

    public static int getVoiceLength(Context context, int seconds) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(Math.min(Math.max(seconds, 0), 60) * 4 * density);
    }
}
