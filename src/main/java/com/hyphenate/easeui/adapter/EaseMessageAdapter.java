/*
 * Backs the chat message list with the message-kind delegates from the type set manager. Each
 * message's view type encodes both the index of the first delegate that accepts it and whether it
 * was sent, so onCreateViewHolder can recover the delegate and the side from the type alone.
 * Binding then hands the message to the holder.
 */
package com.hyphenate.easeui.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.delegate.EaseMessageAdapterDelegate;
import com.hyphenate.easeui.interfaces.MessageListItemClickListener;
import com.hyphenate.easeui.manager.EaseMessageTypeSetManager;
import com.hyphenate.easeui.viewholder.EaseChatRowViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The message list: each message is shown by the first message type (adapter delegate) that takes
 * it, as a sent or a received row.
 */
public class EaseMessageAdapter extends RecyclerView.Adapter<EaseChatRowViewHolder> {
    private final List<EaseMessageAdapterDelegate<?, ?>> delegates;
    private List<EMMessage> data = new ArrayList<>();

    public EaseMessageAdapter(MessageListItemClickListener listener) {
        delegates = EaseMessageTypeSetManager.getInstance().createDelegates();
        for (EaseMessageAdapterDelegate<?, ?> delegate : delegates) {
            // Every delegate gets the same item click listener, which it passes to each holder it
            // makes.
            delegate.setListItemClickListener(listener);
        }
    }

    public List<EMMessage> getData() {
        return data;
    }

    public void setData(List<EMMessage> data) {
        // A null list becomes an empty one, so getItemCount and getItemViewType never see null.
        this.data = data == null ? new ArrayList<>() : data;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @SuppressWarnings("unchecked")
    @Override
    public int getItemViewType(int position) {
        EMMessage message = data.get(position);
        for (int i = 0; i < delegates.size(); i++) {
            if (((EaseMessageAdapterDelegate<EMMessage, ?>) delegates.get(i)).isForViewType(message, position)) {
                // Example: a sent message first accepted by the delegate at index 2 gets type 5; a
                // received one gets 4.
                return i * 2 + (message.direct() == EMMessage.Direct.SEND ? 1 : 0);
            }
        }
        // A message that no delegate accepts stops the list with this exception.
        throw new IllegalStateException("no message type for message " + message.getMsgId());
    }

    @NonNull
    @Override
    public EaseChatRowViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Decodes the type: for 5, 5 / 2 = 2 picks the delegate and 5 % 2 = 1 marks a sent row.
        return delegates.get(viewType / 2).onCreateViewHolder(parent, viewType % 2 == 1);
    }

    @Override
    public void onBindViewHolder(@NonNull EaseChatRowViewHolder holder, int position) {
        holder.setData(data.get(position), position);
    }
}
