package com.pririvan.totalk.push;

import android.text.TextUtils;

import com.pririvan.totalk.util.AppLogger;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * <pre>
 * FCM 消息接收
 * </pre>
 */
public class MyFcmMessagingService extends FirebaseMessagingService {

    /**
     * This method will be called when there is a new message for this device from FCM
     *
     * @param remoteMessage Message containing payload information from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        AppLogger.debug("FCM onMessageReceived, From: " + remoteMessage.getFrom() + ", " + remoteMessage.getData());

        Map<String, String> data = remoteMessage.getData();
        String msg = data.get("msg");
        String msgId = data.get("m");

        // Only a payload with an id and no text counts as a chat push; everything else, including
        // one with neither key, goes to the system path with msg possibly null.
        if(TextUtils.isEmpty(msg) && !TextUtils.isEmpty(msgId)) {
            AppLogger.debug("FCM onMessageReceived, msgId: " + msgId);
            GooglePushRegistrar.getInstance().sendChatPushMessage(msgId);
        } else {
            GooglePushRegistrar.getInstance().sendSystemPushMessage(msg);
        }
    }

    @Override
    public void onNewToken(String token) {
        // Only logs; the new token is not bound to any account here.
        AppLogger.info("======> FCM onNewToken: " + token);
    }

    @Override
    public void onSendError(String msgId, Exception e) {
        super.onSendError(msgId, e);
        AppLogger.error("FCM onSendError:" + msgId, e);
    }
}
