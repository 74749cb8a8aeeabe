package com.callazo.util;

import android.text.TextUtils;
import android.util.Log;

import com.sdk.core.SdkFlags;

// Logs under the OMIDLIB tag
public final class Logger {
    public static void logInfo(String msg) {
        // Info messages are written only when SdkFlags.DEBUG is true and the message is
        // non-empty.
        if (SdkFlags.DEBUG && !TextUtils.isEmpty(msg)) {
            Log.i("OMIDLIB", msg);
        }
    }

    public static void logError(String msg, Exception e) {
        // && binds tighter than ||, so any non-null exception is logged regardless of the flag.
        if (SdkFlags.DEBUG && !TextUtils.isEmpty(msg) || (e != null)) {
            Log.e("OMIDLIB", msg, e);
        }
    }
}
