/*
 * FCM counts as enabled exactly when the builder got a non-null sender id.
 */
package com.hyphenate.push;

import android.content.Context;

/**
 * Stand-in for the Hyphenate chat SDK's EMPushConfig: which push channels the app enables.
 */
public class EMPushConfig {

    private final String fcmSenderId;

    private EMPushConfig(String fcmSenderId) {
        this.fcmSenderId = fcmSenderId;
    }

    boolean isFcmEnabled() {
        return fcmSenderId != null;
    }

    public static class Builder {

        private String fcmSenderId;

        public Builder(Context context) {
        }

        public Builder enableFCM(String senderId) {
            this.fcmSenderId = senderId;
            return this;
        }

        public EMPushConfig build() {
            return new EMPushConfig(fcmSenderId);
        }
    }
}
