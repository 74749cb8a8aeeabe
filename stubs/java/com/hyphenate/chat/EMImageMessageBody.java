package com.hyphenate.chat;

import android.net.Uri;

/**
 * Stand-in for the Hyphenate chat SDK's EMImageMessageBody: a picture file.
 */
public class EMImageMessageBody extends EMFileMessageBody {

    public EMImageMessageBody(Uri localUri) {
        super(localUri);
    }
}
