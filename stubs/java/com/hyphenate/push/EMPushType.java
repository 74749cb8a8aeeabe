package com.hyphenate.push;

/**
 * Stand-in for the Hyphenate chat SDK's EMPushType: FCM, or the SDK's own connection (NORMAL).
 */
public enum EMPushType {
    FCM, NORMAL
}
