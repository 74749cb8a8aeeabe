package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.UUID;

/**
 * Stand-in for Xiaomi's MiPush SDK (not served by a registry): registering makes this install's
 * registration id, keeps it in preferences and answers the register command to the app's
 * receiver through the broadcast com.xiaomi.mipush.RECEIVE_MESSAGE; unregistering forgets it.
 * No Xiaomi service runs here, so no message arrives on its own. Only the members the app calls.
 */
public final class MiPushClient {

    public static final String COMMAND_REGISTER = "register";
    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    static final String EXTRA_COMMAND = "mipush_command";
    static final String EXTRA_MESSAGE = "mipush_message";

    private static final String PREFS = "mipush_standin";
    private static final String KEY_REG_ID = "regId";

    private MiPushClient() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void registerPush(Context context, String appId, String appKey) {
        String regId = prefs(context).getString(KEY_REG_ID, null);
        if (regId == null) {
            regId = UUID.randomUUID().toString();
            prefs(context).edit().putString(KEY_REG_ID, regId).apply();
        }
        Intent intent = new Intent(ACTION_RECEIVE_MESSAGE).setPackage(context.getPackageName());
        intent.putExtra(EXTRA_COMMAND, new MiPushCommandMessage(COMMAND_REGISTER, Collections.singletonList(regId), 0L));
        context.sendBroadcast(intent);
    }

    public static String getRegId(Context context) {
        return prefs(context).getString(KEY_REG_ID, null);
    }

    public static void unregisterPush(Context context) {
        prefs(context).edit().remove(KEY_REG_ID).apply();
    }

    /** The stand-in posts no notifications of its own, so there are none to clear. */
    public static void clearNotification(Context context) {
    }
}
