/*
 * Chooses and builds the chat-list row for text messages flagged as HTTP audio. isForViewType
 * requires type TXT, em_is_http_audio set to true and no forward or replay flag. Matching messages
 * get an EaseHttpVoiceViewHolder from createViewHolder and an EaseChatRowHttpVoice from
 * getEaseChatRow, laid out for the sender or receiver as isSender says.
 */
package com.hyphenate.easeui.delegate;

import android.view.View;
import android.view.ViewGroup;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.interfaces.MessageListItemClickListener;
import com.hyphenate.easeui.model.styles.EaseMessageListItemStyle;
import com.hyphenate.easeui.viewholder.EaseChatRowViewHolder;
import com.hyphenate.easeui.viewholder.EaseHttpVoiceViewHolder;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;
import com.hyphenate.easeui.widget.chatrow.EaseChatRowHttpVoice;

/**
 * http语音
 */
public class EaseHttpVoiceAdapterDelegate extends EaseMessageAdapterDelegate<EMMessage, EaseChatRowViewHolder> {

    public EaseHttpVoiceAdapterDelegate() {
    }

    public EaseHttpVoiceAdapterDelegate(MessageListItemClickListener listener, EaseMessageListItemStyle style) {
        super(listener, style);
    }

    @Override
    public boolean isForViewType(EMMessage item, int position) {
        // The audio flag alone is not enough: a TXT message with em_is_http_audio true but
        // message_is_forward or message_is_replay true is rejected. Missing attributes default to
        // false.
        boolean isCustomForward = item.getBooleanAttribute("message_is_forward", false);
        boolean isCustomForwardReplay = item.getBooleanAttribute("message_is_replay", false);
        boolean isForward = isCustomForward || isCustomForwardReplay;
        return item.getType() == EMMessage.Type.TXT && !isForward && item.getBooleanAttribute("em_is_http_audio", false);
    }

    @Override
    protected EaseChatRowViewHolder createViewHolder(View view, MessageListItemClickListener itemClickListener) {
        return new EaseHttpVoiceViewHolder(view, itemClickListener);
    }

    @Override
    protected EaseChatRow getEaseChatRow(ViewGroup parent, boolean isSender) {
        return new EaseChatRowHttpVoice(parent.getContext(), isSender);
    }
}
