/*
 * Keeps the call mode and a message count in the private "call_settings" preferences, reached
 * through one lazily built instance. Each method takes a Context and goes through its application
 * context.
 */
package com.pririvan.totalk.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * {@linkplain CallSettings} 通话设置：保存通话方式（0 每次询问，1 网络电话，2 系统电话），由 SettingActivity 读写；
 * 以及未读消息数（MessageActivity 打开时清零）。
 */
public class CallSettings {
    private static final String PREF_NAME = "call_settings";
    private static final String KEY_CALL_MODE = "call_mode";
    private static final String KEY_MESSAGE_COUNT = "message_count";
    private static CallSettings instance;

    private CallSettings() {
    }

    /**
     * Synchronized, so two threads calling for the first time cannot build two instances.
     */
    public static synchronized CallSettings getInstance() {
        if (instance == null) {
            instance = new CallSettings();
        }
        return instance;
    }

    private SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** Nothing stored yet means 0: ask each time. */
    public int getCallMode(Context context) {
        return prefs(context).getInt(KEY_CALL_MODE, 0);
    }

    public void setCallMode(Context context, int mode) {
        // apply writes to disk in the background; a read made right afterwards already sees the
        // new value.
        prefs(context).edit().putInt(KEY_CALL_MODE, mode).apply();
    }

    public void setMessageCount(Context context, int count) {
        prefs(context).edit().putInt(KEY_MESSAGE_COUNT, count).apply();
    }
}
