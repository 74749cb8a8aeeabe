package com.hyphenate.chat;

import android.net.Uri;

/**
 * Stand-in for the Hyphenate chat SDK's EMNormalFileMessageBody: any file, shown by its name.
 */
public class EMNormalFileMessageBody extends EMFileMessageBody {

    public EMNormalFileMessageBody(Uri localUri) {
        super(localUri);
    }

    public String getFileName() {
        return getLocalUri() == null ? "" : getLocalUri().getLastPathSegment();
    }
}
