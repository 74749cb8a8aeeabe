/*
 * Opens the full-screen picture viewer when a picture-link row's bubble is clicked and the list's
 * listener does not take the click, handing over the message text as the picture's path.
 */
package com.hyphenate.easeui.viewholder;

import android.content.Intent;
import android.view.View;

import androidx.annotation.NonNull;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.interfaces.MessageListItemClickListener;
import com.hyphenate.easeui.ui.EaseShowBigImageActivity;

/**
 * A picture-link row: a click the list does not take shows the picture full screen.
 */
public class EaseHttpImageViewHolder extends EaseChatRowViewHolder {

    public EaseHttpImageViewHolder(@NonNull View itemView, MessageListItemClickListener itemClickListener) {
        super(itemView, itemClickListener);
    }

    @Override
    protected Intent getBubbleIntent(EMMessage message) {
        // The body must be an EMTextMessageBody or the cast throws ClassCastException; its whole
        // text goes into EXTRA_PATH unchanged.
        return new Intent(getContext(), EaseShowBigImageActivity.class)
                .putExtra(EaseShowBigImageActivity.EXTRA_PATH, ((EMTextMessageBody) message.getBody()).getMessage());
    }
}
