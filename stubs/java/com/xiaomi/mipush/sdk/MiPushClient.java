// Stand-in for the Xiaomi push SDK's MiPushClient. There is no Xiaomi push service on this device: registering
// only keeps the app id and key, no registration id is ever issued, and no result is delivered.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    public static final String COMMAND_REGISTER = "register";

    private static String appId;
    private static String regId;

    public static void registerPush(Context context, String appId, String appKey) {
        MiPushClient.appId = appId;
    }

    /** Null: no Xiaomi push service has issued an id. */
    public static String getRegId(Context context) {
        return regId;
    }

    public static void unregisterPush(Context context) {
        appId = null;
        regId = null;
    }

    /** The stand-in shows no notifications, so there is nothing to clear. */
    public static void clearNotification(Context context) {
    }
}
