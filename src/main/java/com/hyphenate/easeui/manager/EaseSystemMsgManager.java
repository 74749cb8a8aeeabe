package com.hyphenate.easeui.manager;

import android.text.TextUtils;

import com.hyphenate.chat.EMConversation;

/**
 * Tells the system conversations of the list apart: the kit's own one for notices
 * (SYSTEM_CONVERSATION, opened as the system messages screen) and the app's own ones, which the
 * push and catch-up handlers keep per sender ("<sender>_system_message_id") as JSON notices of the
 * app's backend.
 */
public class EaseSystemMsgManager {
    /** The conversation that holds the kit's system notices. */
    public static final String SYSTEM_CONVERSATION = "em_system";
    /** The end of the conversation ids under which the app keeps its backend's system notices. */
    private static final String APP_SYSTEM_SUFFIX = "_system_message_id";

    private static final EaseSystemMsgManager INSTANCE = new EaseSystemMsgManager();

    public static EaseSystemMsgManager getInstance() {
        return INSTANCE;
    }

    public boolean isSystemConversation(EMConversation conversation) {
        return conversation != null && TextUtils.equals(conversation.conversationId(), SYSTEM_CONVERSATION);
    }

    public boolean isSystem(EMConversation conversation) {
        return conversation != null && conversation.conversationId().endsWith(APP_SYSTEM_SUFFIX);
    }
}
