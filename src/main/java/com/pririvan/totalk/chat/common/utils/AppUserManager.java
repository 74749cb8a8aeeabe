package com.pririvan.totalk.chat.common.utils;

import android.content.Context;

import com.pririvan.totalk.cfg.AppConfig;

/**
 * The app user of the chat module: their nickname (kept in AppConfig) and auto-login.
 */
public class AppUserManager {

    private static AppUserManager instance;

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new AppUserManager();
        }
    }

    public static synchronized AppUserManager getInstance() {
        if (instance == null) {
            instance = new AppUserManager();
        }
        return instance;
    }

    public String getNickname() {
        return AppConfig.getInstance().getNickName();
    }

    public String getNickName() {
        return getNickname();
    }

    public void setNickname(String nickname) {
        AppConfig.getInstance().setNickName(nickname);
    }

    public void setAutoLogin(boolean autoLogin) {
        PreferenceManager.getInstance().setAutoLogin(autoLogin);
    }
}
