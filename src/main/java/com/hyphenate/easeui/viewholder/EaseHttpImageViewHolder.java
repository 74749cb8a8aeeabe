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

    private final MessageListItemClickListener itemClickListener;

    public EaseHttpImageViewHolder(@NonNull View itemView, MessageListItemClickListener itemClickListener) {
        super(itemView, itemClickListener);
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void onBubbleClick(EMMessage message) {
        if (itemClickListener != null && itemClickListener.onBubbleClick(message)) {
            return;
        }
        Intent intent = new Intent(getContext(), EaseShowBigImageActivity.class);
        intent.putExtra(EaseShowBigImageActivity.EXTRA_PATH, ((EMTextMessageBody) message.getBody()).getMessage());
        getContext().startActivity(intent);
    }
}
