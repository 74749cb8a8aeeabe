package com.pririvan.totalk.chat.section.chat.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.pririvan.totalk.R;
import com.pririvan.totalk.chat.section.base.BaseActivity;
import com.pririvan.totalk.chat.section.chat.fragment.ChatFragment;

/**
 * The chat screen: hosts the ChatFragment of one conversation (its id and chat type: 1 single,
 * 2 group, 3 chat room, 4 SMS, 5 OpenAI).
 */
public class ChatActivity extends BaseActivity {

    public static final String EXTRA_CONVERSATION_ID = "conversationId";
    public static final String EXTRA_CHAT_TYPE = "chatType";

    /** Opens the chat; false when the screen could not be started. */
    public static boolean actionStart(Context context, String conversationId, int chatType) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra(EXTRA_CONVERSATION_ID, conversationId);
        intent.putExtra(EXTRA_CHAT_TYPE, chatType);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.fl_fragment);
        setContentView(container);
        // Titled as the conversation list names the chat: a group or chat room by its name, a
        // user by the nickname, else the id (an SMS chat later sets its own title).
        String id = getIntent().getStringExtra(EXTRA_CONVERSATION_ID);
        int chatType = getIntent().getIntExtra(EXTRA_CHAT_TYPE, EaseCommonUtils.CHAT_TYPE_SINGLE);
        EaseUser user = EaseUserUtils.getUserInfo(id);
        String title = chatType == EaseCommonUtils.CHAT_TYPE_GROUP || chatType == EaseCommonUtils.CHAT_TYPE_CHAT_ROOM
                ? EaseUserUtils.getGroupChatRoomNumber(EMClient.getInstance().groupManager().getGroup(id))
                : user == null ? null : user.getNickname();
        setTitle(TextUtils.isEmpty(title) ? id : title);
        if (savedInstanceState == null) {
            ChatFragment fragment = new ChatFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(container.getId(), fragment).commit();
        }
    }

    /** An SMS conversation shows the country its number sends to. */
    public void setSmsTitle(String title) {
        setTitle(title);
    }
}
