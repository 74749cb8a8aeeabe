package com.hyphenate;

/**
 * Stand-in for the Hyphenate chat SDK's EMChatRoomChangeListener: only its type is named (listeners/).
 */
public interface EMChatRoomChangeListener {
}
