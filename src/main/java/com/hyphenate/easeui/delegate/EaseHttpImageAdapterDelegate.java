/*
 * Chooses and builds the chat-list row for text messages flagged as HTTP images. isForViewType
 * accepts a message only when its type is TXT, its em_is_http_img attribute is true and neither
 * forward attribute is set. createViewHolder and getEaseChatRow then supply an
 * EaseHttpImageViewHolder and an EaseChatHttpRowImage, with the row built for the sender or
 * receiver side as isSender says.
 */
package com.hyphenate.easeui.delegate;

import android.view.View;
import android.view.ViewGroup;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.interfaces.MessageListItemClickListener;
import com.hyphenate.easeui.model.styles.EaseMessageListItemStyle;
import com.hyphenate.easeui.viewholder.EaseChatRowViewHolder;
import com.hyphenate.easeui.viewholder.EaseHttpImageViewHolder;
import com.hyphenate.easeui.widget.chatrow.EaseChatHttpRowImage;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;

/**
 * http图片
 */
public class EaseHttpImageAdapterDelegate extends EaseMessageAdapterDelegate<EMMessage, EaseChatRowViewHolder> {
    public EaseHttpImageAdapterDelegate() {
    }

    public EaseHttpImageAdapterDelegate(MessageListItemClickListener listener, EaseMessageListItemStyle style) {
        super(listener, style);
    }

    @Override
    public boolean isForViewType(EMMessage item, int position) {
        // Forwarded or replayed messages are turned away even when flagged: a TXT message with
        // em_is_http_img true and message_is_replay true returns false. A missing attribute counts
        // as false.
        boolean isCustomForward = item.getBooleanAttribute("message_is_forward", false);
        boolean isCustomForwardReplay = item.getBooleanAttribute("message_is_replay", false);
        boolean isForward = isCustomForward || isCustomForwardReplay;
        return item.getType() == EMMessage.Type.TXT && !isForward && item.getBooleanAttribute("em_is_http_img", false);
    }

    @Override
    protected EaseChatRowViewHolder createViewHolder(View view, MessageListItemClickListener itemClickListener) {
        return new EaseHttpImageViewHolder(view, itemClickListener);
    }

    @Override
    protected EaseChatRow getEaseChatRow(ViewGroup parent, boolean isSender) {
        return new EaseChatHttpRowImage(parent.getContext(), isSender);
    }
}
