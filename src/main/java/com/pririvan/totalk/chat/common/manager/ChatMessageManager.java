/*
 * Marks a chat message read, both in its conversation and on the message itself, then writes the
 * message back through the chat SDK.
 */
package com.pririvan.totalk.chat.common.manager;

import android.content.Context;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;

/**
 * Message bookkeeping of the chat screens.
 */
public class ChatMessageManager {

    /** Marks one message of a conversation as read. */
    public static void markRead(Context context, String conversationId, EMMessage.ChatType type, String msgId) {
        EMMessage message = EMClient.getInstance().chatManager().getMessage(msgId);
        // A missing or already read message is left alone, so a second call does nothing.
        if (message != null && message.isUnread()) {
            EMConversation conversation = EMClient.getInstance().chatManager().getConversation(conversationId);
            // When the conversation is not found, the message's own flag is still cleared and
            // saved.
            if (conversation != null) {
                conversation.markMessageAsRead(msgId);
            }
            message.setUnread(false);
            EMClient.getInstance().chatManager().updateMessage(message);
        }
    }
}
