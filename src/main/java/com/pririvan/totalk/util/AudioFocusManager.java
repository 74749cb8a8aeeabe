package com.pririvan.totalk.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import com.pririvan.totalk.App;

/**
 * Holds the app's audio focus for a call: requested when a call starts, released when it ends.
 */
public class AudioFocusManager {
    private static AudioFocusManager instance;
    private AudioFocusRequest focusRequest;

    private AudioFocusManager() {
    }

    public static synchronized AudioFocusManager getInstance() {
        if (instance == null) {
            instance = new AudioFocusManager();
        }
        return instance;
    }

    private AudioManager audioManager() {
        return (AudioManager) App.instance().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * @param listener told when another app takes the focus; may be null
     * @return whether the focus was granted
     */
    public synchronized boolean requestFocus(AudioManager.OnAudioFocusChangeListener listener) {
        releaseFocus();
        AudioFocusRequest.Builder builder = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build());
        if (listener != null) {
            builder.setOnAudioFocusChangeListener(listener);
        }
        focusRequest = builder.build();
        return audioManager().requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public synchronized void releaseFocus() {
        if (focusRequest != null) {
            audioManager().abandonAudioFocusRequest(focusRequest);
            focusRequest = null;
        }
    }
}
