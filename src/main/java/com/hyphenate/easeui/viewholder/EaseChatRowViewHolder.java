package com.hyphenate.easeui.viewholder;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.interfaces.MessageListItemClickListener;
import com.hyphenate.easeui.model.styles.EaseMessageListItemStyle;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;

/**
 * Holds one chat row of the message list and binds messages to it. A bubble click goes to the
 * list's listener; when the listener does not take it, a kind of row that opens its content gives
 * the screen for it (getBubbleIntent).
 */
public class EaseChatRowViewHolder extends RecyclerView.ViewHolder {

    private final MessageListItemClickListener itemClickListener;
    private final EaseChatRow chatRow;
    private EaseMessageListItemStyle itemStyle;

    public EaseChatRowViewHolder(@NonNull View itemView, MessageListItemClickListener itemClickListener) {
        super(itemView);
        this.itemClickListener = itemClickListener;
        this.chatRow = (EaseChatRow) itemView;
    }

    public Context getContext() {
        return itemView.getContext();
    }

    public EaseChatRow getChatRow() {
        return chatRow;
    }

    public void setItemStyle(EaseMessageListItemStyle itemStyle) {
        this.itemStyle = itemStyle;
    }

    public void setData(EMMessage message, int position) {
        chatRow.setUpView(message, position, itemClickListener, itemStyle, this);
    }

    public void onBubbleClick(EMMessage message) {
        if (itemClickListener != null && itemClickListener.onBubbleClick(message)) {
            return;
        }
        Intent intent = getBubbleIntent(message);
        if (intent != null) {
            getContext().startActivity(intent);
        }
    }

    /** The screen that a bubble click the list does not take opens: none for a plain row. */
    protected Intent getBubbleIntent(EMMessage message) {
        return null;
    }

    /** The row left the screen. */
    public void onDetachedFromWindow() {
    }
}
