package com.briletix.adfalcon.android.sdk.constant;

/**
 * Lowercase constant names are what name() returns, so renaming changes that text.
 */
public enum PlayerState {
    /**
     * Video is buffering or seeking.
     */
    loading,
    /**
     * Playback has started or is in progress.
     */
    playing,
    /**
     * Playback has been temporarily suspended. It may be resumed again from
     * this state.
     */
    pause,
    /**
     * Playback stopped at the end of the media.
     */
    ended,
    
    /**
     * Video closed.
     */
    closed

}
