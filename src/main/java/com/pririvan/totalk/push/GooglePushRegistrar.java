/*
 * Gets the Firebase Cloud Messaging registration token, hands it to the IM push helper and
 * PushBinder, and deletes the token when push info is unbound. registerPush starts an asynchronous
 * token request. Its completion callback stores the token in EMPushHelper. It sends the token to
 * the IM server at once if a user is logged in and connected; otherwise it keeps the token in the
 * shared PushBinder.pushToken field. In both cases it then binds the token under the "google"
 * type. unbindPushInfo first runs the superclass unbind, then deletes the token on a new thread.
 */
package com.pririvan.totalk.push;

import android.text.TextUtils;

import com.pririvan.totalk.util.AppLog;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.hyphenate.chat.EMClient;
import com.hyphenate.push.EMPushHelper;

public class GooglePushRegistrar extends PushBinder {
    /**
     * Created lazily by the first getInstance call and reused by every later call.
     */
    private static GooglePushRegistrar sInstance;
    public static final String GOOGLE_PUSH_TYPE = "google";

    private GooglePushRegistrar() {

    }

    private static void unregisterToken() {
        try {
            // Any exception thrown by this call is logged and swallowed, so unbinding never fails
            // because of it.
            FirebaseMessaging.getInstance().deleteToken();
        } catch (Exception e) {
            AppLog.warn("unregisterPush error", e);
        }
    }

    public static GooglePushRegistrar getInstance() {
        if (sInstance == null) {
            sInstance = new GooglePushRegistrar();
        }
        return sInstance;
    }

    /**
     * A failed task or an empty token changes no state and skips bindPushInfo.
     */
    private void onTokenTaskComplete(Task<String> task) {
        if (task.isSuccessful()) {
            // Get new FCM registration token
           String token = task.getResult();
            AppLog.info("---> registerPushImpl, register google token, empty: " + TextUtils.isEmpty(token));

            if (!TextUtils.isEmpty(token)) {
                EMPushHelper.getInstance().setFCMPushToken(token);
                // The token is uploaded directly only when both a current user and a live
                // connection exist.
                if (!TextUtils.isEmpty(EMClient.getInstance().getCurrentUser()) && EMClient.getInstance().isConnected()) {
                    AppLog.debug("EMClient push sendFCMTokenToServer");
                    EMClient.getInstance().sendFCMTokenToServer(token);
                } else {
                    PushBinder.pushToken = token;
                }

                // Runs whether the token was uploaded or stored in pushToken.
                bindPushInfo(token, GOOGLE_PUSH_TYPE);
            }
        } else {
            AppLog.warn("---> registerPushImpl, get token task is fail");
        }
    }

    @Override
    public void unbindPushInfo() {
        super.unbindPushInfo();
        // The superclass unbind has already finished before the token deletion starts here, off
        // the calling thread.
        new Thread(()->{
            unregisterToken();
        }).start();

    }

    public void registerPush() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            onTokenTaskComplete(task);
        });
    }


}
