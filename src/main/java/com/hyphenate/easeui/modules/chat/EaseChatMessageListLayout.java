/*
 * Shows one conversation's messages in a full-size vertical RecyclerView. init must run first:
 * until then the adapter is null and every refresh returns at once. refreshMessages gets the
 * conversation from the chat manager, marks it read and gives the adapter a new list of its
 * messages. refreshToLatest runs that refresh, then scrolls to the last row.
 */
package com.hyphenate.easeui.modules.chat;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.adapter.EaseMessageAdapter;
import com.hyphenate.easeui.interfaces.MessageListItemClickListener;
import com.hyphenate.easeui.utils.EaseCommonUtils;

import java.util.ArrayList;

/** The messages of one conversation, oldest first. */
public class EaseChatMessageListLayout extends FrameLayout {
    /**
     * Built in the constructor with a LinearLayoutManager, so rows stack top to bottom in adapter
     * order.
     */
    private final RecyclerView recyclerView;
    /**
     * Null until init runs; both refresh methods check it, so calls made earlier do nothing.
     */
    private EaseMessageAdapter messageAdapter;
    private String conversationId;
    private int chatType;

    public EaseChatMessageListLayout(Context context) {
        super(context);
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Each call builds a new adapter, so rows shown before stay empty until the next
     * refreshMessages.
     */
    public void init(String conversationId, int chatType, MessageListItemClickListener listener) {
        this.conversationId = conversationId;
        this.chatType = chatType;
        messageAdapter = new EaseMessageAdapter(listener);
        recyclerView.setAdapter(messageAdapter);
    }

    public EaseMessageAdapter getMessageAdapter() {
        return messageAdapter;
    }

    /** Chat type 2 is a group chat. */
    public boolean isGroupChat() {
        return chatType == EaseCommonUtils.CHAT_TYPE_GROUP;
    }

    /** Reloads the messages of the conversation and marks them read. */
    public void refreshMessages() {
        if (messageAdapter == null) {
            return;
        }
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(conversationId);
        // A missing conversation empties the list instead of leaving the old rows on screen.
        if (conversation == null) {
            messageAdapter.setData(new ArrayList<EMMessage>());
            return;
        }
        conversation.markAllMessagesAsRead();
        // The adapter gets a new list holding the messages, so changes to the adapter's list leave
        // the conversation's own list as it is.
        messageAdapter.setData(new ArrayList<>(conversation.getAllMessages()));
    }

    /** Reloads and shows the newest message. */
    public void refreshToLatest() {
        refreshMessages();
        // Without this guard an empty list would scroll to position -1; with 5 messages it scrolls
        // to position 4.
        if (messageAdapter != null && messageAdapter.getItemCount() > 0) {
            recyclerView.scrollToPosition(messageAdapter.getItemCount() - 1);
        }
    }
}
