/*
 * Chat row view holder that adds nothing to its EaseUI base class; the constructor only passes the
 * item view and click listener up to the superclass.
 */
package com.pririvan.totalk.chat.section.chat.viewholder;

import android.view.View;

import androidx.annotation.NonNull;

import com.hyphenate.easeui.interfaces.MessageListItemClickListener;
import com.hyphenate.easeui.viewholder.EaseChatRowViewHolder;

public class ChatNotificationViewHolder extends EaseChatRowViewHolder {

    public ChatNotificationViewHolder(@NonNull View itemView, MessageListItemClickListener itemClickListener) {
        super(itemView, itemClickListener);
    }
}
