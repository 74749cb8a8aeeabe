/*
 * Fills a full-size vertical list with one row for each conversation that has a last message.
 * loadDefaultData builds and sorts the rows on the IO thread and sets them on the main thread.
 * Pin, unpin, delete and mark-read then change the adapter's data and notify it. A row's timestamp
 * is its sort key: the pin time when pinned, otherwise the last message time. Row clicks go from
 * the adapter through this layout to the OnConversationListener, which also hears of loads and
 * redraws.
 */
package com.hyphenate.easeui.modules.conversation;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.manager.EaseThreadManager;
import com.hyphenate.easeui.modules.conversation.adapter.EaseConversationListAdapter;
import com.hyphenate.easeui.modules.conversation.model.EaseConversationInfo;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.widget.EaseRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The conversation list: loads the chat service's conversations that have messages, pinned ones
 * first (the latest pinned on top), the rest by their last message, newest first. Pins are kept in
 * the conversation's ext field (EaseUserUtils.setConversationTopTime).
 */
public class EaseConversationListLayout extends FrameLayout implements EaseConversationListAdapter.OnItemClickListener {

    /** What the list tells its screen: row clicks, loaded data and changed rows. */
    public interface OnConversationListener {
        /**
         * Position is the adapter row; the screen looks the row up with getItem.
         */
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);

        /**
         * Called on the main thread, after the rows are already set in the adapter.
         */
        void loadDataFinish(List<EaseConversationInfo> data);

        /**
         * Called after makeConversationRead redraws one row.
         */
        void notifyItemChange(int position);

        /**
         * Called after a pin or unpin has re-sorted and redrawn the whole list.
         */
        void notifyAllChange();
    }

    private final EaseRecyclerView recyclerView;
    private final EaseConversationListAdapter listAdapter;
    /**
     * May stay null; then clicks, loads and redraws reach no screen.
     */
    private OnConversationListener listener;

    public EaseConversationListLayout(@NonNull Context context) {
        this(context, null);
    }

    public EaseConversationListLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new EaseRecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        listAdapter = new EaseConversationListAdapter();
        // This layout is the adapter's click target and forwards each click to listener.
        listAdapter.setOnItemClickListener(this);
        recyclerView.setAdapter(listAdapter);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnConversationListener(OnConversationListener listener) {
        this.listener = listener;
    }

    public EaseConversationListAdapter getListAdapter() {
        return listAdapter;
    }

    /** Loads the conversations off the main thread, then shows them and tells the screen. */
    public void loadDefaultData() {
        // Reading and sorting run on the IO thread; setData and the listener call go back to the
        // main thread, where views may be changed.
        EaseThreadManager.getInstance().runOnIOThread(() -> {
            List<EaseConversationInfo> data = loadConversations();
            EaseThreadManager.getInstance().runOnMainThread(() -> {
                setData(data);
                if (listener != null) {
                    listener.loadDataFinish(data);
                }
            });
        });
    }

    private List<EaseConversationInfo> loadConversations() {
        List<EaseConversationInfo> data = new ArrayList<>();
        Map<String, EMConversation> conversations = EMClient.getInstance().chatManager().getAllConversations();
        // Loops over a copy of the map's values rather than over the service's map itself.
        for (EMConversation conversation : new ArrayList<>(conversations.values())) {
            EMMessage lastMessage = conversation.getLastMessage();
            // Conversations without a last message get no row.
            if (lastMessage == null) {
                continue;
            }
            EaseConversationInfo info = new EaseConversationInfo();
            info.setInfo(conversation);
            String topTime = EaseUserUtils.getConversationTopTime(conversation);
            // Any non-empty pin value counts as pinned, even one parseTime cannot read.
            info.setTop(!TextUtils.isEmpty(topTime));
            // Pinned with "5000" gives timestamp 5000; unpinned uses the last message's time.
            info.setTimestamp(info.isTop() ? parseTime(topTime) : lastMessage.getMsgTime());
            data.add(info);
        }
        sort(data);
        return data;
    }

    private static long parseTime(String time) {
        try {
            return Long.parseLong(time);
        } catch (NumberFormatException e) {
            // An unreadable pin time becomes 0, so the row stays pinned but sorts below pinned
            // rows with higher times.
            return 0;
        }
    }

    private static void sort(List<EaseConversationInfo> data) {
        // Pinned rows come before unpinned ones; within each group the larger timestamp comes
        // first, so 500 sorts above 300. Long.compare avoids the overflow a subtraction could hit.
        Collections.sort(data, (o1, o2) -> {
            if (o1.isTop() != o2.isTop()) {
                return o1.isTop() ? -1 : 1;
            }
            return Long.compare(o2.getTimestamp(), o1.getTimestamp());
        });
    }

    public void setData(List<EaseConversationInfo> data) {
        listAdapter.setData(data);
    }

    public EaseConversationInfo getItem(int position) {
        return listAdapter.getItem(position);
    }

    public void scrollToFirst() {
        recyclerView.scrollToPosition(0);
    }

    public void makeConversationTop(int position, EaseConversationInfo info) {
        // The current time in milliseconds is the pin time, so the row pinned most recently sorts
        // to the top of the pinned rows.
        setTop(info, String.valueOf(System.currentTimeMillis()));
    }

    public void cancelConversationTop(int position, EaseConversationInfo info) {
        // An empty pin time unpins: setTop marks the row unpinned and falls back to the last
        // message time.
        setTop(info, "");
    }

    private void setTop(EaseConversationInfo info, String topTime) {
        EMConversation conversation = (EMConversation) info.getInfo();
        EaseUserUtils.setConversationTopTime(conversation, topTime);
        info.setTop(!TextUtils.isEmpty(topTime));
        EMMessage lastMessage = conversation.getLastMessage();
        // With no last message the timestamp is 0, which sorts the row below the other unpinned
        // rows.
        info.setTimestamp(info.isTop() ? parseTime(topTime) : lastMessage == null ? 0 : lastMessage.getMsgTime());
        List<EaseConversationInfo> data = listAdapter.getData();
        if (data != null) {
            // The whole list is re-sorted and redrawn because the changed row can move to any
            // position.
            sort(data);
        }
        listAdapter.notifyDataSetChanged();
        if (listener != null) {
            listener.notifyAllChange();
        }
    }

    /** Deletes the conversation with its messages and drops its row. */
    public void deleteConversation(String conversationId) {
        EMClient.getInstance().chatManager().deleteConversation(conversationId, true);
        List<EaseConversationInfo> data = listAdapter.getData();
        if (data == null) {
            return;
        }
        // The service delete above runs even when the adapter has no data or no row matches; only
        // the first matching row is removed.
        for (int i = 0; i < data.size(); i++) {
            Object info = data.get(i).getInfo();
            if (info instanceof EMConversation && TextUtils.equals(((EMConversation) info).conversationId(), conversationId)) {
                // Removing while indexing is fine here because the loop stops right after.
                data.remove(i);
                listAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /** Marks the row's messages read and redraws it. */
    public void makeConversationRead(int position, EaseConversationInfo info) {
        // Rows that hold something other than an EMConversation are only redrawn.
        if (info.getInfo() instanceof EMConversation) {
            ((EMConversation) info.getInfo()).markAllMessagesAsRead();
        }
        // Only this position is redrawn, so the caller's position must be the row that holds info.
        listAdapter.notifyItemChanged(position);
        if (listener != null) {
            listener.notifyItemChange(position);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        if (listener != null) {
            listener.onItemClick(view, position);
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
        if (listener != null) {
            listener.onItemLongClick(view, position);
        }
    }
}
