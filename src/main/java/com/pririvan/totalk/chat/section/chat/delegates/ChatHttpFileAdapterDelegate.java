/*
 * Claims plain text messages whose whole decoded text is one web address and draws them with the
 * link row. Forwarded and reply texts are left to another delegate. The holder's click passes on
 * to the video holder's own intent only for messages flagged em_is_http_url.
 */
package com.pririvan.totalk.chat.section.chat.delegates;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.delegate.EaseMessageAdapterDelegate;
import com.hyphenate.easeui.interfaces.MessageListItemClickListener;
import com.hyphenate.easeui.viewholder.EaseChatRowViewHolder;
import com.hyphenate.easeui.viewholder.EaseHttpVideoViewHolder;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;
import android.util.Patterns;

import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.pririvan.totalk.chat.section.chat.views.EaseChatHttpRowUrl;

/**
 * Links (text that is one web address), shown with their page preview. A click plays the video
 * once the link's page gave one (the row's preview); other links open nothing.
 */
public class ChatHttpFileAdapterDelegate extends EaseMessageAdapterDelegate<EMMessage, EaseChatRowViewHolder> {

    @Override
    public boolean isForViewType(EMMessage item, int position) {
        // The forward and reply flags are tested before the text, so those messages are not
        // claimed here even when their text is a link; ChatNoticeAdapterDelegate claims them.
        return item.getType() == EMMessage.Type.TXT && !item.getBooleanAttribute("message_is_forward", false) && !item.getBooleanAttribute("message_is_replay", false) && isLink(item);
    }

    private static boolean isLink(EMMessage item) {
        String text = EaseCommonUtils.decodeMsg(null, item);
        // matches() needs the whole trimmed text to be an address: surrounding spaces are dropped,
        // but an address followed by a word fails, and the message is left to other delegates.
        return text != null && Patterns.WEB_URL.matcher(text.trim()).matches();
    }

    @Override
    protected EaseChatRowViewHolder createViewHolder(View view, MessageListItemClickListener itemClickListener) {
        return new EaseHttpVideoViewHolder(view, itemClickListener) {
            @Override
            protected Intent getBubbleIntent(EMMessage message) {
                // Without the flag the bubble gets no intent, so tapping a link whose page gave no
                // video does nothing.
                return message.getBooleanAttribute("em_is_http_url", false) ? super.getBubbleIntent(message) : null;
            }
        };
    }

    @Override
    protected EaseChatRow getEaseChatRow(ViewGroup parent, boolean isSender) {
        return new EaseChatHttpRowUrl(parent.getContext(), isSender);
    }
}
