/*
 * Completes the USER_ALREADY_LOGIN recovery: a successful logout calls loginHyphenate again with
 * the stored credentials, and a failed logout posts IM_DISCONNECT.
 */
package com.pririvan.totalk.chat.common.repositories;

import com.pririvan.totalk.chat.LoginVM;
import com.pririvan.totalk.util.AppLog;
import com.hyphenate.EMCallBack;

class LogoutCallback implements EMCallBack {
    final LoginCallback loginCallback;

    LogoutCallback(LoginCallback loginCallback) {
        this.loginCallback = loginCallback;
    }

    public void onSuccess() {
        AppLog.debug("IM--> logout EMClient onSuccess ");
        loginCallback.repository.loginHyphenate(loginCallback.username, loginCallback.password);
    }

    public void onError(int code, String error) {
        AppLog.debug("IM--> logout EMClient onError:  " + error);
        loginCallback.repository.loginVM.getEmLoginSate().postValue(LoginVM.IM_DISCONNECT);
    }

    public void onProgress(int progress, String status) {
    }
}
