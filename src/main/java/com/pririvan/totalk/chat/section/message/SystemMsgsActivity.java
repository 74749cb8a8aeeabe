/*
 * Reads the system-notice conversation once in onCreate, marks it read and lists each message as
 * its time and digest in a plain ListView. The list is not refreshed while the screen stays open.
 */
package com.pririvan.totalk.chat.section.message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.manager.EaseSystemMsgManager;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.utils.EaseDateUtils;
import com.pririvan.totalk.chat.section.base.BaseActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The system notices of the chat service, newest first; opening them marks them read. */
public class SystemMsgsActivity extends BaseActivity {

    public static void actionStart(Context context) {
        context.startActivity(new Intent(context, SystemMsgsActivity.class));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> rows = new ArrayList<>();
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(EaseSystemMsgManager.SYSTEM_CONVERSATION);
        // With no conversation yet, the list is empty.
        if (conversation != null) {
            // Marked read before listing, so simply opening the screen clears the unread count.
            conversation.markAllMessagesAsRead();
            for (EMMessage message : conversation.getAllMessages()) {
                // Inserting at index 0 reverses the order: messages A then B give rows B, A, so
                // the newest comes first when the messages arrive oldest first.
                rows.add(0, EaseDateUtils.getTimestampString(this, new Date(message.getMsgTime())) + "\n"
                        + EaseCommonUtils.getMessageDigest(message, this));
            }
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        setContentView(listView);
    }
}
