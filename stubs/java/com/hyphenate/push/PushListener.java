package com.hyphenate.push;

/**
 * Stand-in for the Hyphenate chat SDK's PushListener: decides whether a push channel is usable
 * and hears push errors.
 */
public abstract class PushListener {

    /** By default a channel is usable when the push config enables it. */
    public boolean isSupportPush(EMPushType pushType, EMPushConfig pushConfig) {
        return pushType == EMPushType.FCM && pushConfig != null && pushConfig.isFcmEnabled();
    }

    public abstract void onError(EMPushType pushType, long errorCode);
}
