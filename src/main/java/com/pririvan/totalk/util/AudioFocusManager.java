package com.pririvan.totalk.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import com.pririvan.totalk.App;

/**
 * Holds the app's audio focus for the length of a call: taken when a call starts ringing or
 * connects, given back when it ends.
 */
public class AudioFocusManager {

    private static volatile AudioFocusManager sInstance;

    private AudioFocusRequest mFocusRequest;

    public static AudioFocusManager getInstance() {
        if (sInstance == null) {
            synchronized (AudioFocusManager.class) {
                if (sInstance == null) {
                    sInstance = new AudioFocusManager();
                }
            }
        }
        return sInstance;
    }

    private AudioManager getAudioManager() {
        return (AudioManager) App.instance().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Asks for transient focus for voice communication; the listener, when given, hears focus
     * changes. True when the focus was granted.
     */
    public synchronized boolean requestFocus(AudioManager.OnAudioFocusChangeListener listener) {
        AudioFocusRequest.Builder builder = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build());
        if (listener != null) {
            builder.setOnAudioFocusChangeListener(listener);
        }
        releaseFocus();
        mFocusRequest = builder.build();
        int result = getAudioManager().requestAudioFocus(mFocusRequest);
        AppLog.debug("AudioFocusManager, requestFocus: " + result);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Gives the focus back, if it is held.
     */
    public synchronized void releaseFocus() {
        if (mFocusRequest != null) {
            getAudioManager().abandonAudioFocusRequest(mFocusRequest);
            mFocusRequest = null;
        }
    }
}
