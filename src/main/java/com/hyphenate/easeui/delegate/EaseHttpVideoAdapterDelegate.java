/*
 * Chooses and builds the chat-list row for text messages flagged as HTTP videos. isForViewType
 * matches only TXT messages whose em_attr_is_http_video attribute is true and that carry neither
 * forward attribute. For those messages createViewHolder returns an EaseHttpVideoViewHolder, and
 * getEaseChatRow returns an EaseChatHttpRowVideo built for the sender or receiver side.
 */
package com.hyphenate.easeui.delegate;

import android.view.View;
import android.view.ViewGroup;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.interfaces.MessageListItemClickListener;
import com.hyphenate.easeui.model.styles.EaseMessageListItemStyle;
import com.hyphenate.easeui.viewholder.EaseChatRowViewHolder;
import com.hyphenate.easeui.viewholder.EaseHttpVideoViewHolder;
import com.hyphenate.easeui.widget.chatrow.EaseChatHttpRowVideo;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;

/**
 * http视频
 */
public class EaseHttpVideoAdapterDelegate extends EaseMessageAdapterDelegate<EMMessage, EaseChatRowViewHolder> {

    public EaseHttpVideoAdapterDelegate() {
    }

    public EaseHttpVideoAdapterDelegate(MessageListItemClickListener listener, EaseMessageListItemStyle style) {
        super(listener, style);
    }


    @Override
    public boolean isForViewType(EMMessage item, int position) {
        // Either forward flag vetoes the match: a TXT message with em_attr_is_http_video true and
        // message_is_forward true gives false. Absent attributes read as false, so unflagged text
        // stays with other delegates.
        boolean isCustomForward = item.getBooleanAttribute("message_is_forward", false);
        boolean isCustomForwardReplay = item.getBooleanAttribute("message_is_replay", false);
        boolean isForward = isCustomForward || isCustomForwardReplay;
        return item.getType() == EMMessage.Type.TXT && !isForward && item.getBooleanAttribute("em_attr_is_http_video", false);
    }

    @Override
    protected EaseChatRowViewHolder createViewHolder(View view, MessageListItemClickListener itemClickListener) {
        return new EaseHttpVideoViewHolder(view, itemClickListener);
    }

    @Override
    protected EaseChatRow getEaseChatRow(ViewGroup parent, boolean isSender) {
        return new EaseChatHttpRowVideo(parent.getContext(), isSender);
    }
}
