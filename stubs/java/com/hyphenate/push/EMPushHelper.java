package com.hyphenate.push;

import com.hyphenate.chat.EMClient;

/**
 * Stand-in for the Hyphenate chat SDK's EMPushHelper: holds the push listener and the FCM token,
 * and picks the push channel (FCM when the listener allows it, else the SDK's own connection).
 */
public class EMPushHelper {

    private static final EMPushHelper INSTANCE = new EMPushHelper();

    private PushListener pushListener;
    private String fcmToken;

    public static EMPushHelper getInstance() {
        return INSTANCE;
    }

    public void setPushListener(PushListener pushListener) {
        this.pushListener = pushListener;
    }

    public EMPushType getPushType() {
        EMPushConfig config = EMClient.getInstance().getOptions().getPushConfig();
        if (pushListener != null && pushListener.isSupportPush(EMPushType.FCM, config)) {
            return EMPushType.FCM;
        }
        return EMPushType.NORMAL;
    }

    public void setFCMPushToken(String token) {
        this.fcmToken = token;
    }
}
