package com.hyphenate.chat;

/**
 * Stand-in for the Hyphenate chat SDK's EMPushManager: the app only hands it on
 * (ChatManager.getPushManager).
 */
public class EMPushManager {

    EMPushManager() {
    }
}
