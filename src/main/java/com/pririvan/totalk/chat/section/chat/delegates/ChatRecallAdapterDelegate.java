/*
 * Claims text messages flagged message_recall and draws them with the stock text row.
 */
package com.pririvan.totalk.chat.section.chat.delegates;

import android.view.ViewGroup;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.delegate.EaseMessageAdapterDelegate;
import com.hyphenate.easeui.viewholder.EaseChatRowViewHolder;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;
import com.hyphenate.easeui.widget.chatrow.EaseChatRowText;

/**
 * The notice left where a message was recalled (text flagged message_recall).
 */
public class ChatRecallAdapterDelegate extends EaseMessageAdapterDelegate<EMMessage, EaseChatRowViewHolder> {

    @Override
    public boolean isForViewType(EMMessage item, int position) {
        // Only the recall flag is tested, so a recalled text that is also flagged forward or reply
        // matches ChatNoticeAdapterDelegate as well.
        return item.getType() == EMMessage.Type.TXT && item.getBooleanAttribute("message_recall", false);
    }

    @Override
    protected EaseChatRow getEaseChatRow(ViewGroup parent, boolean isSender) {
        return new EaseChatRowText(parent.getContext(), isSender);
    }
}
