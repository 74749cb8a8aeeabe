// Stand-in for Tapjoy's Tapjoy (12.x): connects to the stand-in network (a key is required), keeps the
// user id and the current activity, and hands out placements.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.util.Hashtable;

import standin.ads.AdStandIn;

public class Tapjoy {
    private static boolean connected;
    private static String userId;
    private static Activity activity;

    public static void connect(Context context, String sdkKey, Hashtable<String, ?> flags, TJConnectListener listener) {
        AdStandIn.post(() -> {
            // Any non-empty key connects here and the flags are ignored, whereas Tapjoy checks the
            // key with its servers.
            connected = !TextUtils.isEmpty(sdkKey);
            if (listener == null) return;
            if (connected) listener.onConnectSuccess();
            else listener.onConnectFailure();
        });
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void setUserID(String id) {
        userId = id;
    }

    public static void setUserID(String id, TJSetUserIDListener listener) {
        AdStandIn.post(() -> {
            if (TextUtils.isEmpty(id)) {
                if (listener != null) listener.onSetUserIDFailure("Failed to set userId: empty");
                return;
            }
            userId = id;
            if (listener != null) listener.onSetUserIDSuccess();
        });
    }

    public static void setActivity(Activity current) {
        activity = current;
    }

    public static void onActivityStart(Activity current) {
        activity = current;
    }

    public static void onActivityStop(Activity current) {
        if (activity == current) activity = null;
    }

    public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
        return new TJPlacement(activity, name, listener);
    }
}
