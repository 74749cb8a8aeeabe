/*
 * Subclasses the library ExoMediaPlayer with one added setter that stores a caller-built ExoPlayer
 * MediaSource in the inherited mMediaSource field.
 */
package com.hyphenate.easeui.widget.video;

import android.content.Context;

import com.google.android.exoplayer2.source.MediaSource;

import xyz.doikki.videoplayer.exo.ExoMediaPlayer;

public class CustomExoMediaPlayer extends ExoMediaPlayer {
    public CustomExoMediaPlayer(Context context) {
        super(context);
    }

    public void setDataSource(MediaSource mediaSource) {
        mMediaSource = mediaSource;
    }
}
