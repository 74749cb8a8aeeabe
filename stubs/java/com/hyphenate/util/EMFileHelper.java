package com.hyphenate.util;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

/**
 * Stand-in for the Hyphenate chat SDK's EMFileHelper: turns a stored path or uri string into a Uri.
 */
public class EMFileHelper {

    private static final EMFileHelper INSTANCE = new EMFileHelper();

    public static EMFileHelper getInstance() {
        return INSTANCE;
    }

    public Uri formatInUri(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        if (path.startsWith("content://") || path.startsWith("file://")) {
            return Uri.parse(path);
        }
        return Uri.fromFile(new File(path));
    }
}
