/*
 * Keeps the chat module's auto-login flag in a private SharedPreferences file. The single instance
 * is made lazily from the application object, so it can be reached from any context.
 */
package com.pririvan.totalk.chat.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.pririvan.totalk.App;

/**
 * The chat module's stored flags ("chat_preferences"): auto-login, and each conversation's unsent
 * draft.
 */
public class PreferenceManager {

    private static PreferenceManager instance;

    private final SharedPreferences preferences;

    private PreferenceManager(Context context) {
        preferences = context.getSharedPreferences("chat_preferences", Context.MODE_PRIVATE);
    }

    public static synchronized PreferenceManager getInstance() {
        if (instance == null) {
            instance = new PreferenceManager(App.instance());
        }
        return instance;
    }

    public boolean getAutoLogin() {
        // False until setAutoLogin has been called once.
        return preferences.getBoolean("auto_login", false);
    }

    public void setAutoLogin(boolean autoLogin) {
        // apply writes to disk asynchronously. The in-memory value is visible to getAutoLogin
        // right away.
        preferences.edit().putBoolean("auto_login", autoLogin).apply();
    }
}
