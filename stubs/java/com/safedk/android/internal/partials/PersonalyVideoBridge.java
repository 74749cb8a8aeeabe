// Stand-in for SafeDK's video bridge for the Persona.ly SDK (build-time instrumentation): each call is the
// wrapped platform call, unmeasured.
package com.safedk.android.internal.partials;

import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

public class PersonalyVideoBridge {
    public static void MediaPlayerStart(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    public static void MediaPlayerStop(MediaPlayer mediaPlayer) {
        mediaPlayer.stop();
    }

    public static void VideoViewPlay(VideoView videoView) {
        videoView.start();
    }

    public static void VideoViewSetVideoUri(VideoView videoView, Uri uri) {
        videoView.setVideoURI(uri);
    }
}
