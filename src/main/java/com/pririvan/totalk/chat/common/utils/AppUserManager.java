/*
 * Reads and writes the app user's nickname and auto-login flag through one lazily made shared
 * instance. The nickname always goes to AppConfig first, then to the database row of the logged-in
 * chat user, and the chat users are then reloaded; the auto-login flag is handed on to
 * PreferenceManager.
 */
package com.pririvan.totalk.chat.common.utils;

import android.content.Context;

import com.hyphenate.chat.EMClient;
import com.pririvan.totalk.App;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.ChatManager;
import com.pririvan.totalk.chat.common.db.DatabaseManager;
import com.pririvan.totalk.chat.common.db.dao.UserDao;

/**
 * The app user of the chat module: their nickname (kept in AppConfig and on their own stored chat
 * user, where the screens read it) and auto-login.
 */
public class AppUserManager {

    private static AppUserManager instance;

    /**
     * The context is not kept. A call made after getInstance has already created the instance
     * changes nothing.
     */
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

    /**
     * AppConfig is written even when no chat user is logged in or no DAO is open. In that case
     * only the database update and the reload are skipped, so the stored chat user keeps its old
     * nickname until a later call.
     */
    public void setNickname(String nickname) {
        AppConfig.getInstance().setNickName(nickname);
        UserDao userDao = DatabaseManager.getInstance(App.instance()).getUserDao();
        if (userDao != null && EMClient.getInstance().getCurrentUser() != null) {
            userDao.updateNickname(nickname, EMClient.getInstance().getCurrentUser());
            ChatManager.getInstance().reloadUsers();
        }
    }

    public void setAutoLogin(boolean autoLogin) {
        PreferenceManager.getInstance().setAutoLogin(autoLogin);
    }
}
