/*
 * Handles the EMClient login result. USER_ALREADY_LOGIN triggers a logout, after which
 * LogoutCallback retries with the same credentials; other errors post IM_DISCONNECT. On success it
 * syncs contacts, posts the login states, sends a pending FCM token once, fetches the own profile
 * and logs a timing event.
 */
package com.pririvan.totalk.chat.common.repositories;

import callback.ImCallBack;

import android.text.TextUtils;

import com.pririvan.totalk.chat.LoginVM;
import com.pririvan.totalk.push.PushBinder;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.util.AppUtils;
import com.hyphenate.EMError;
import com.hyphenate.chat.EMClient;

class LoginCallback extends ImCallBack {
    final IMRepository repository;
    final String username;
    final String password;

    LoginCallback(IMRepository repository, String username, String password) {
        this.repository = repository;
        this.username = username;
        this.password = password;
    }

    @Override
    public void onError(int code, String error) {
        AppLog.debug("IM--> login EMClient onError: " + error + "  code: " + code);
        if (code == EMError.USER_ALREADY_LOGIN) {
            AppLog.debug("IM--> start logout ");
            EMClient.getInstance().logout(false, new LogoutCallback(this));
        } else {
            repository.loginVM.getEmLoginSate().postValue(LoginVM.IM_DISCONNECT);
        }
    }

    @Override
    public void onSuccess() {
        AppLog.debug("IM--> login EMClient success");

        // Catching here keeps a contact-sync exception from stopping the state posts and the
        // owner-info fetch.
        try {
            repository.fetchContactLists();
        } catch (Exception e) {
            AppLog.error("insertBank Exception e: " + e);
        }

        repository.loginVM.getSIsFirstLogin().postValue(false);
        // Login state 1: the chat list loads and new chats are enabled.
        repository.loginVM.getEmLoginSate().postValue(LoginVM.IM_LOG_SUCCESS);

        // The token is cleared after sending, so a later login does not send it again.
        if (!TextUtils.isEmpty(PushBinder.pushToken)) {
            AppLog.debug("IM--> EMClient Login success sendFCMTokenToServer");
            EMClient.getInstance().sendFCMTokenToServer(PushBinder.pushToken);
            PushBinder.pushToken = null;
        }

        repository.getOwnerInfo(username);

        // Buckets are inclusive upper bounds: 3000 ms → event_im_login_3, 4200 ms →
        // event_im_login_5, 12000 ms → event_im_login_other.
        long interval = System.currentTimeMillis() - repository.loginStartTime;
        if (interval <= 3000) {
            AppUtils.logEvent("event_im_login_3");
        } else if (interval <= 5000) {
            AppUtils.logEvent("event_im_login_5");
        } else if (interval <= 8000) {
            AppUtils.logEvent("event_im_login_8");
        } else if (interval <= 10000) {
            AppUtils.logEvent("event_im_login_10");
        } else {
            AppUtils.logEvent("event_im_login_other");
        }
    }
}
