package com.veldavex.sdk.server.rest;

import android.os.Handler;
import android.os.Looper;

/*
 * Part of the stand-in for the VeldaVex SDK's REST requests (the VeldaVex service can't be had):
 * answers are handed to their listener on the main looper, as the SDK's network thread would.
 */
final class RestCall {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    static void answer(Runnable answer) {
        MAIN.post(answer);
    }

    static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
