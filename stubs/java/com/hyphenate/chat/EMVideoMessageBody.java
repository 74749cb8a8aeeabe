package com.hyphenate.chat;

import android.net.Uri;

/**
 * Stand-in for the Hyphenate chat SDK's EMVideoMessageBody: a video file, its first-frame
 * picture and its length in seconds.
 */
public class EMVideoMessageBody extends EMFileMessageBody {

    private final Uri thumbnailUri;
    private final int duration;

    public EMVideoMessageBody(Uri videoUri, Uri thumbnailUri, int duration) {
        super(videoUri);
        this.thumbnailUri = thumbnailUri;
        this.duration = duration;
    }

    public Uri getLocalThumbUri() {
        return thumbnailUri;
    }

    public int getDuration() {
        return duration;
    }
}
