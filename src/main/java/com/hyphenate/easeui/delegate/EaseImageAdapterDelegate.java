/*
 * Claims IMAGE messages, draws them with the image chat row, and gives their holder a bubble
 * intent that opens the full-screen picture viewer with the message's local path and id, so a tap
 * goes to the viewer.
 */
package com.hyphenate.easeui.delegate;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.interfaces.MessageListItemClickListener;
import com.hyphenate.easeui.ui.EaseShowBigImageActivity;
import com.hyphenate.easeui.viewholder.EaseChatRowViewHolder;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;
import com.hyphenate.easeui.widget.chatrow.EaseChatRowImage;

/**
 * Picture messages; a click the list does not take shows the picture full screen.
 */
public class EaseImageAdapterDelegate extends EaseMessageAdapterDelegate<EMMessage, EaseChatRowViewHolder> {

    @Override
    public boolean isForViewType(EMMessage item, int position) {
        return item.getType() == EMMessage.Type.IMAGE;
    }

    @Override
    protected EaseChatRowViewHolder createViewHolder(View view, MessageListItemClickListener itemClickListener) {
        return new EaseChatRowViewHolder(view, itemClickListener) {
            @Override
            protected Intent getBubbleIntent(EMMessage message) {
                // The body cast holds because this holder only binds messages that this delegate
                // accepted, all of type IMAGE. String.valueOf turns a null local URI into the text
                // null rather than throwing.
                return new Intent(getContext(), EaseShowBigImageActivity.class)
                        .putExtra(EaseShowBigImageActivity.EXTRA_PATH, String.valueOf(((EMImageMessageBody) message.getBody()).getLocalUri()))
                        .putExtra(EaseShowBigImageActivity.EXTRA_MSG_ID, message.getMsgId());
            }
        };
    }

    @Override
    protected EaseChatRow getEaseChatRow(ViewGroup parent, boolean isSender) {
        return new EaseChatRowImage(parent.getContext(), isSender);
    }
}
