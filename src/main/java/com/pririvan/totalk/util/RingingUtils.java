package com.pririvan.totalk.util;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * The call tones the app plays itself: the short tone when a connected call hangs up. Stopping the
 * ringing silences whatever tone is playing.
 */
public class RingingUtils {
    private static RingingUtils instance;
    private ToneGenerator toneGenerator;

    private RingingUtils() {
    }

    public static synchronized RingingUtils getInstance() {
        if (instance == null) {
            instance = new RingingUtils();
        }
        return instance;
    }

    public synchronized void playHangupSound() {
        stopRinging();
        try {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
            toneGenerator.startTone(ToneGenerator.TONE_PROP_PROMPT, 300);
        } catch (RuntimeException e) {
            AppLogger.warn("RingingUtils, playHangupSound failed: " + e);
            toneGenerator = null;
        }
    }

    public synchronized void stopRinging() {
        if (toneGenerator != null) {
            toneGenerator.stopTone();
            toneGenerator.release();
            toneGenerator = null;
        }
    }
}
