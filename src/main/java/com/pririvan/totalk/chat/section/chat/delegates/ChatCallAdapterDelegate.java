/*
 * Chat-list delegate that claims text messages whose msgType attribute is VoiceCall and draws them
 * with the voice-call row.
 */
package com.pririvan.totalk.chat.section.chat.delegates;

import android.view.ViewGroup;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.delegate.EaseMessageAdapterDelegate;
import com.hyphenate.easeui.viewholder.EaseChatRowViewHolder;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;
import android.text.TextUtils;

import com.pririvan.totalk.chat.section.chat.views.ChatRowVoiceCall;

/**
 * Call records (text with msgType VoiceCall, saved by CallManager).
 */
public class ChatCallAdapterDelegate extends EaseMessageAdapterDelegate<EMMessage, EaseChatRowViewHolder> {

    @Override
    public boolean isForViewType(EMMessage item, int position) {
        // The "" default makes a message without msgType fail the test rather than compare against
        // null; the match is case-sensitive, so "voicecall" is not claimed.
        return item.getType() == EMMessage.Type.TXT && TextUtils.equals(item.getStringAttribute("msgType", ""), "VoiceCall");
    }

    @Override
    protected EaseChatRow getEaseChatRow(ViewGroup parent, boolean isSender) {
        return new ChatRowVoiceCall(parent.getContext(), isSender);
    }
}
