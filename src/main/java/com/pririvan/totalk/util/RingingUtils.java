package com.pririvan.totalk.util;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Plays the call tones the app makes itself: the short tone when a call is hung up. Stopping
 * silences whatever tone is playing.
 */
public class RingingUtils {

    private static final int HANGUP_TONE_MS = 500;

    private static volatile RingingUtils sInstance;

    private ToneGenerator mToneGenerator;

    public static RingingUtils getInstance() {
        if (sInstance == null) {
            synchronized (RingingUtils.class) {
                if (sInstance == null) {
                    sInstance = new RingingUtils();
                }
            }
        }
        return sInstance;
    }

    /**
     * Plays the hang-up tone on the voice call stream.
     */
    public synchronized void playHangupSound() {
        stopRinging();
        try {
            mToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME / 2);
            mToneGenerator.startTone(ToneGenerator.TONE_PROP_PROMPT, HANGUP_TONE_MS);
        } catch (RuntimeException e) {
            // The tone generator cannot be had while another app holds the audio hardware.
            AppLog.warn("RingingUtils, playHangupSound: " + e);
            mToneGenerator = null;
        }
    }

    /**
     * Stops the tone that is playing, if any.
     */
    public synchronized void stopRinging() {
        if (mToneGenerator != null) {
            mToneGenerator.stopTone();
            mToneGenerator.release();
            mToneGenerator = null;
        }
    }
}
