package com.pririvan.totalk.chat.common.utils;

import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMUserInfo;
import com.hyphenate.easeui.domain.EaseUser;
import com.pririvan.totalk.App;
import com.pririvan.totalk.chat.common.db.DatabaseManager;
import com.pririvan.totalk.chat.common.db.dao.UserDao;
import com.pririvan.totalk.chat.common.db.entity.UserEntity;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Fetches the profiles of chat users the app has no row for: fetchUser queues a username, and the
 * ChatWorker thread fetches the queue from the chat service and stores the users.
 */
public class UserDataHandler {

    private static final UserDataHandler INSTANCE = new UserDataHandler();

    private final Set<String> pending = new LinkedHashSet<>();

    public static UserDataHandler getInstance() {
        return INSTANCE;
    }

    public synchronized void fetchUser(String username) {
        if (username != null && pending.add(username)) {
            notifyAll();
        }
    }

    /** Drops the queue (the session ended). */
    public synchronized void clear() {
        pending.clear();
    }

    /** Waits up to timeoutMillis for queued usernames, then takes them all. */
    synchronized String[] takePending(long timeoutMillis) throws InterruptedException {
        if (pending.isEmpty()) {
            wait(timeoutMillis);
        }
        String[] usernames = pending.toArray(new String[0]);
        pending.clear();
        return usernames;
    }

    /** Fetches the profiles and stores those the chat service knows. */
    void fetchAndStore(String[] usernames) {
        EMClient.getInstance().userInfoManager().fetchUserInfoByUserId(usernames, new EMValueCallBack<Map<String, EMUserInfo>>() {
            @Override
            public void onSuccess(Map<String, EMUserInfo> value) {
                UserDao userDao = DatabaseManager.getInstance(App.instance()).getUserDao();
                if (userDao == null) {
                    return;
                }
                for (EaseUser user : EaseUser.parseUserInfo(value)) {
                    if (userDao.getUser(user.getUsername()) == null) {
                        userDao.insert(UserEntity.parseParent(user));
                    }
                }
            }

            @Override
            public void onError(int error, String errorMsg) {
            }
        });
    }
}
