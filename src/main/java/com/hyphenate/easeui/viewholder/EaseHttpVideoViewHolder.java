package com.hyphenate.easeui.viewholder;

import android.content.Intent;
import android.view.View;

import androidx.annotation.NonNull;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.interfaces.MessageListItemClickListener;
import com.hyphenate.easeui.ui.EaseShowHttpVideoActivity;

/**
 * A video-link row: a click the list does not take plays the video (EaseShowHttpVideoActivity).
 */
public class EaseHttpVideoViewHolder extends EaseChatRowViewHolder {

    private final MessageListItemClickListener itemClickListener;

    public EaseHttpVideoViewHolder(@NonNull View itemView, MessageListItemClickListener itemClickListener) {
        super(itemView, itemClickListener);
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void onBubbleClick(EMMessage message) {
        if (itemClickListener != null && itemClickListener.onBubbleClick(message)) {
            return;
        }
        Intent intent = new Intent(getContext(), EaseShowHttpVideoActivity.class);
        intent.putExtra(EaseShowHttpVideoActivity.MESSAGE_ID, message.getMsgId());
        getContext().startActivity(intent);
    }
}
