/*
 * Claims text messages flagged message_is_web or message_is_SYSTEM and draws both kinds with the
 * web row.
 */
package com.pririvan.totalk.chat.section.chat.delegates;

import android.view.ViewGroup;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.delegate.EaseMessageAdapterDelegate;
import com.hyphenate.easeui.viewholder.EaseChatRowViewHolder;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;
import com.pririvan.totalk.chat.section.chat.views.EaseChatRowHttpWeb;

/**
 * The local rows of web pushes, ads and system items.
 */
public class ChatSystemAdapterDelegate extends EaseMessageAdapterDelegate<EMMessage, EaseChatRowViewHolder> {

    @Override
    public boolean isForViewType(EMMessage item, int position) {
        // The flag names are matched exactly, capitals in message_is_SYSTEM included, and a
        // missing flag counts as false.
        return item.getType() == EMMessage.Type.TXT && (item.getBooleanAttribute("message_is_web", false) || item.getBooleanAttribute("message_is_SYSTEM", false));
    }

    @Override
    protected EaseChatRow getEaseChatRow(ViewGroup parent, boolean isSender) {
        return new EaseChatRowHttpWeb(parent.getContext(), isSender);
    }
}
