package com.hyphenate.easeui.delegate;

import android.view.View;
import android.view.ViewGroup;

import com.hyphenate.easeui.interfaces.MessageListItemClickListener;
import com.hyphenate.easeui.model.styles.EaseMessageListItemStyle;
import com.hyphenate.easeui.viewholder.EaseChatRowViewHolder;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;

/**
 * One kind of chat row of the message list: which messages it shows (isForViewType), and the row
 * and holder it makes for a side (sent or received).
 */
public abstract class EaseMessageAdapterDelegate<T, VH extends EaseChatRowViewHolder> {

    private MessageListItemClickListener listener;
    private EaseMessageListItemStyle itemStyle;

    public EaseMessageAdapterDelegate() {
    }

    public EaseMessageAdapterDelegate(MessageListItemClickListener listener, EaseMessageListItemStyle itemStyle) {
        this.listener = listener;
        this.itemStyle = itemStyle;
    }

    public void setListItemClickListener(MessageListItemClickListener listener) {
        this.listener = listener;
    }

    public void setItemStyle(EaseMessageListItemStyle itemStyle) {
        this.itemStyle = itemStyle;
    }

    public abstract boolean isForViewType(T item, int position);

    /** Makes the row and its holder for a message sent by the user or received. */
    public VH onCreateViewHolder(ViewGroup parent, boolean isSender) {
        VH holder = createViewHolder(getEaseChatRow(parent, isSender), listener);
        holder.setItemStyle(itemStyle);
        return holder;
    }

    /** The holder of a row: the plain one, unless the kind of row opens its content itself. */
    @SuppressWarnings("unchecked")
    protected VH createViewHolder(View view, MessageListItemClickListener itemClickListener) {
        return (VH) new EaseChatRowViewHolder(view, itemClickListener);
    }

    protected abstract EaseChatRow getEaseChatRow(ViewGroup parent, boolean isSender);
}
