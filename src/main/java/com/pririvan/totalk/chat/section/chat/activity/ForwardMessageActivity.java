/*
 * Builds a list of targets from all conversations and all known users, without duplicates and
 * without the chat being forwarded from. Tapping a target builds a message from whichever extra
 * the screen was started with, sends it, opens that chat and closes this screen. A forwarded
 * message is rebuilt, or re-encoded when it was encoded, and tagged as forwarded with its original
 * sender's details.
 */
package com.pririvan.totalk.chat.section.chat.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.EaseIM;
import com.hyphenate.easeui.modules.chat.EaseChatLayout;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.pririvan.totalk.chat.ChatManager;
import com.pririvan.totalk.chat.common.db.DatabaseManager;
import com.pririvan.totalk.chat.section.base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Picks a chat (a conversation or a contact) and sends it a message: a copy of a message
 * (forward), a shared text or link, or a shared picture; then opens that chat.
 */
public class ForwardMessageActivity extends BaseActivity {
    /**
     * Only one of these extras is set per start. createMessage checks them in this order: message
     * id, then text, then image path.
     */
    private static final String EXTRA_MSG_ID = "forward_msg_id";
    private static final String EXTRA_FROM = "from_conversation_id";
    private static final String EXTRA_TEXT = "share_text";
    private static final String EXTRA_IMAGE_PATH = "share_image_path";

    public static void actionStart(Context context, String forwardMsgId, String fromConversationId) {
        start(context, new Intent(context, ForwardMessageActivity.class)
                .putExtra(EXTRA_MSG_ID, forwardMsgId).putExtra(EXTRA_FROM, fromConversationId));
    }

    public static void actionStartShareText(Context context, String text) {
        start(context, new Intent(context, ForwardMessageActivity.class).putExtra(EXTRA_TEXT, text));
    }

    public static void actionStartShareImage(Context context, String imagePath) {
        start(context, new Intent(context, ForwardMessageActivity.class).putExtra(EXTRA_IMAGE_PATH, imagePath));
    }

    /** Shares a web page: its address, and the short address when there is one. */
    public static void actionActivityShareText(Activity activity, String url, String minUrl) {
        if (activity == null) {
            return;
        }
        // The short address is shared when it is present; otherwise the full one is.
        actionStartShareText(activity, TextUtils.isEmpty(minUrl) ? url : minUrl);
    }

    private static void start(Context context, Intent intent) {
        // Starting an activity from a context that is not an activity needs a new task, or
        // startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A LinkedHashSet keeps conversations first and then contacts, in their map order. A user
        // who is also a conversation appears only once.
        Set<String> chats = new LinkedHashSet<>(EMClient.getInstance().chatManager().getAllConversations().keySet());
        chats.addAll(ChatManager.getInstance().getUsers().keySet());
        // The source conversation is removed so a message cannot be forwarded back into its own
        // chat. When the extra is absent, removing null changes nothing.
        chats.remove(getIntent().getStringExtra(EXTRA_FROM));
        List<String> targets = new ArrayList<>(chats);
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, targets));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            String to = targets.get(position);
            EMMessage message = createMessage(to);
            if (message != null) {
                EMClient.getInstance().chatManager().sendMessage(message);
                EMConversation conversation = EMClient.getInstance().chatManager().getConversation(to);
                // A target with no conversation yet opens as a single chat (type 1).
                ChatActivity.actionStart(this, to, conversation == null ? 1 : EaseCommonUtils.getChatType(conversation));
            }
            // The screen finishes even when no message could be built.
            finish();
        });
        setContentView(listView);
    }

    /** Who wrote a forwarded message, as its row shows it ("forwarded from"). */
    private JSONObject sender(String username) {
        JSONObject user = new JSONObject();
        try {
            DatabaseManager database = DatabaseManager.getInstance(this);
            user.put(EaseIM.MSG_USER_ID, username);
            user.put(EaseIM.MSG_USER_NICK_NAME, database.getUserNickname(username));
            // A missing phone number is stored as an empty string, so the field is always present.
            user.put(EaseIM.MSG_USER_NUMBER, Objects.toString(database.getUserPhone(username), ""));
        } catch (JSONException e) {
            // JSONException is wrapped in an unchecked exception because createMessage cannot
            // handle it.
            throw new IllegalStateException(e);
        }
        return user;
    }

    private EMMessage createMessage(String to) {
        Intent intent = getIntent();
        EMMessage message = null;
        // Returns null when the message to forward is no longer in the local store, or when no
        // known extra is set.
        if (intent.hasExtra(EXTRA_MSG_ID)) {
            EMMessage original = EMClient.getInstance().chatManager().getMessage(intent.getStringExtra(EXTRA_MSG_ID));
            if (original != null) {
                if (original.getBooleanAttribute("encoded", false)) {
                    // the text was encoded for its sender: it goes out encoded for this user
                    message = EaseChatLayout.createEncodedTextMessage(EaseCommonUtils.decodeMsg(this, original), to);
                } else {
                    // A plain forward keeps the original type and body object and copies only the
                    // "em_is_http_img" flag; other attributes are not carried over.
                    message = EMMessage.createSendMessage(original.getType());
                    message.addBody(original.getBody());
                    message.setAttribute("em_is_http_img", original.getBooleanAttribute("em_is_http_img", false));
                }
                message.setAttribute("message_is_forward", true);
                message.setAttribute("message_ext_data", sender(original.getFrom()));
            }
        } else if (intent.hasExtra(EXTRA_TEXT)) {
            message = EMMessage.createTxtSendMessage(intent.getStringExtra(EXTRA_TEXT), to);
        } else if (intent.hasExtra(EXTRA_IMAGE_PATH)) {
            message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
            message.addBody(new EMImageMessageBody(Uri.fromFile(new File(intent.getStringExtra(EXTRA_IMAGE_PATH)))));
        }
        // Messages default to a single chat. The type changes only when an existing conversation
        // with the target is a group or a chat room.
        if (message != null) {
            message.setTo(to);
            EMConversation conversation = EMClient.getInstance().chatManager().getConversation(to);
            if (conversation != null && conversation.getType() == EMConversation.EMConversationType.GroupChat) {
                message.setChatType(EMMessage.ChatType.GroupChat);
            } else if (conversation != null && conversation.getType() == EMConversation.EMConversationType.ChatRoom) {
                message.setChatType(EMMessage.ChatType.ChatRoom);
            }
        }
        return message;
    }
}
