/*
 * Binds each EaseConversationInfo to a row inflated from ease_item_conversation. setData fills a
 * row only when its info is an EMConversation. It picks a shown name, an avatar, a one-line digest
 * of the last message with its time, and an unread badge. Clicks and long clicks go to the single
 * listener set with setOnItemClickListener, together with the holder's current adapter position.
 */
package com.hyphenate.easeui.modules.conversation.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.R;
import com.hyphenate.easeui.adapter.EaseBaseRecyclerViewAdapter;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.modules.conversation.model.EaseConversationInfo;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.utils.EaseDateUtils;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.widget.CircleTextImageView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * The rows of the conversation list: avatar, shown name, the last message and its time, and the
 * unread count; pinned rows get their own background. The empty-list layout is set by the screen.
 */
public class EaseConversationListAdapter extends EaseBaseRecyclerViewAdapter<EaseConversationInfo> {

    /** Row clicks, by the row's position in the list. */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    private int emptyLayoutId;
    private OnItemClickListener listener;

    /**
     * Rebinds the whole list after the change, so getEmptyLayoutId is read again.
     */
    public void setEmptyLayoutId(int emptyLayoutId) {
        this.emptyLayoutId = emptyLayoutId;
        notifyDataSetChanged();
    }

    @Override
    public int getEmptyLayoutId() {
        return emptyLayoutId;
    }

    /**
     * Only one listener is kept; a later call replaces it, and null turns row clicks off.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder getViewHolder(ViewGroup parent, int viewType) {
        return new ConversationViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ease_item_conversation, parent, false));
    }

    private class ConversationViewHolder extends ViewHolder<EaseConversationInfo> {
        private CircleTextImageView avatar;
        private TextView name;
        private TextView message;
        private TextView time;
        private TextView unread;

        ConversationViewHolder(@NonNull View itemView) {
            super(itemView);
            // The listeners are set once per holder, and the position is read at click time. A
            // recycled holder therefore reports the row it shows now, which may be -1
            // (NO_POSITION) while the list is changing.
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemClick(v, getAdapterPosition());
                }
            });
            itemView.setOnLongClickListener(v -> {
                if (listener != null) {
                    listener.onItemLongClick(v, getAdapterPosition());
                }
                // Returning true consumes the long press, so no click follows it, even when no
                // listener is set.
                return true;
            });
        }

        @Override
        public void initView(View itemView) {
            avatar = findViewById(R.id.avatar);
            name = findViewById(R.id.name);
            message = findViewById(R.id.message);
            time = findViewById(R.id.time);
            unread = findViewById(R.id.unread_msg_number);
        }

        @Override
        public void setData(EaseConversationInfo item, int position) {
            Context context = itemView.getContext();
            // The colour is set on every bind, and 0 (transparent) for unpinned rows, because a
            // recycled view would otherwise keep a pinned row's colour.
            itemView.setBackgroundColor(item.isTop()
                    ? ContextCompat.getColor(context, R.color.ease_conversation_top_bg) : 0);
            // A row whose info is null or of any other type stops after the background.
            if (!(item.getInfo() instanceof EMConversation)) {
                return;
            }
            EMConversation conversation = (EMConversation) item.getInfo();
            String id = conversation.conversationId();
            String shownName = id;
            // For a group, the name is the chat-room number decoded from the group name. It falls
            // back to the conversation id when the group is not known locally or the number is
            // empty. The avatar is the first letter of that name.
            if (conversation.getType() == EMConversation.EMConversationType.GroupChat) {
                EMGroup group = EMClient.getInstance().groupManager().getGroup(id);
                String number = EaseUserUtils.getGroupChatRoomNumber(group);
                if (!TextUtils.isEmpty(number)) {
                    shownName = number;
                }
                // Clearing first keeps a picture load started for this recycled view from landing
                // on the letter avatar.
                Glide.with(context).clear(avatar);
                EaseUserUtils.showUserAvatar(context, shownName, avatar);
            } else {
                // For a single chat, the name is the user's nickname from the profile provider,
                // else the conversation id.
                EaseUser user = EaseUserUtils.getUserInfo(id);
                if (user != null && !TextUtils.isEmpty(user.getNickname())) {
                    shownName = user.getNickname();
                }
                EaseUserUtils.setUserAvatar(context, id, avatar);
            }

            EMMessage lastMessage = conversation.getLastMessage();
            String digest = "";
            if (lastMessage != null) {
                digest = EaseCommonUtils.getMessageDigest(lastMessage, context);
                // Local rows keep a JSON body: the offer rows a title and body, the web rows
                // their description.
                if (lastMessage.getBooleanAttribute("message_show_title_and_body", false)) {
                    JSONObject json = parse(lastMessage);
                    shownName = json.optString("title", shownName);
                    digest = json.optString("body", digest);
                } else if (lastMessage.getBooleanAttribute("message_is_web", false)) {
                    digest = parse(lastMessage).optString("desc", digest);
                }
                time.setText(EaseDateUtils.getTimestampString(context, new Date(lastMessage.getMsgTime())));
            } else {
                // The time is cleared when there is no last message, so a recycled row does not
                // show the previous conversation's time.
                time.setText("");
            }
            name.setText(shownName);
            message.setText(digest);

            int unreadCount = conversation.getUnreadMsgCount();
            // The badge is hidden for 0 or less and capped in its text: 5 shows "5", and 100 shows
            // "99+".
            unread.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
            unread.setText(unreadCount > 99 ? "99+" : String.valueOf(unreadCount));
        }

        /**
         * Gives the text body as JSON. Non-text bodies, null text or text that does not parse give
         * an empty object, so the optString calls fall back to their defaults.
         */
        private JSONObject parse(EMMessage message) {
            if (message.getBody() instanceof EMTextMessageBody) {
                try {
                    return new JSONObject(((EMTextMessageBody) message.getBody()).getMessage());
                } catch (JSONException | NullPointerException e) {
                    return new JSONObject();
                }
            }
            return new JSONObject();
        }
    }
}
