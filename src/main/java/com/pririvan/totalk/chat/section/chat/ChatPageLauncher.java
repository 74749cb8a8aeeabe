package com.pririvan.totalk.chat.section.chat;

import android.content.Context;

import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.pririvan.totalk.chat.section.chat.activity.ChatActivity;

/**
 * Opens the chat of a chat-room group just made for a call.
 */
public class ChatPageLauncher {

    /** Opens the group's chat; the time is when the room was made. */
    public static void launch(Context context, String groupId, long time) {
        ChatActivity.actionStart(context, groupId, EaseCommonUtils.CHAT_TYPE_GROUP);
    }
}
