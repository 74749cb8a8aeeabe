package com.hyphenate.chat;

/**
 * Stand-in for the Hyphenate chat SDK's EMChatRoomManager: the app only hands it on
 * (ChatManager.getChatRoomManager); the stand-in chat service holds no chat rooms.
 */
public class EMChatRoomManager {

    EMChatRoomManager() {
    }
}
