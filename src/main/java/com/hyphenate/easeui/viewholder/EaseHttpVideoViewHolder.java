/*
 * Sends a bubble click on a video-link row that the list's listener leaves untaken to the video
 * player screen.
 */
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

    public EaseHttpVideoViewHolder(@NonNull View itemView, MessageListItemClickListener itemClickListener) {
        super(itemView, itemClickListener);
    }

    @Override
    protected Intent getBubbleIntent(EMMessage message) {
        // Only the message id travels in the intent, under MESSAGE_ID; the player screen gets
        // nothing else from this row.
        return new Intent(getContext(), EaseShowHttpVideoActivity.class)
                .putExtra(EaseShowHttpVideoActivity.MESSAGE_ID, message.getMsgId());
    }
}
