/*
 * Follows a video call started from the 1:1 chat's extend menu through the call screen and back
 * into the chat's message list. The test grants the call permissions, starts the call SDK server,
 * signs in with one friend and opens the chat. The shared InCallVM's call info tracks the call
 * until it is running, then until it is null after hang-up. The conversation's last message is
 * then checked as the call record, both in EMClient and in the list's row: its message type,
 * direction, missed-call flag and duration text. A second call, refused through the SDK server,
 * leaves a record with the decline text.
 */
package com.pririvan.totalk.chat.section.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.beltanex.sdk.FYRtcEngine;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.chat.ChatTestBase;
import com.pririvan.totalk.chat.section.chat.activity.ChatActivity;
import com.pririvan.totalk.chat.section.chat.views.ChatRowVoiceCall;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.ui.dial.InCallActivity;
import com.pririvan.totalk.ui.dial.viewmode.InCallVM;
import com.pririvan.totalk.util.PermissionRequest;
import com.pririvan.totalk.vo.InCallVO;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.callsdk.CallSdkServer;

/**
 * Media the 1:1 chat screen makes through other screens: a call started from the chat's extend
 * menu leaves its record in the chat with the peer once it ends: its duration, or why it did not
 * connect.
 */
public class ChatMediaFromScreensTest extends ChatTestBase {

    private static InCallVO callInfo() {
        // Comes from the app-wide view model provider, so the call screen and this test read the
        // same InCallVM; it is null when no call is held.
        return App.instance().getAppViewModelProvider().get(InCallVM.class).getCallInfo().getValue();
    }

    @Test
    public void aCallFromTheChatLeavesItsRecordInTheChatWhenItEnds() throws Exception {
        shadowOf(app).grantPermissions(PermissionRequest.BASIC_PERMISSIONS);
        shadowOf(app).grantPermissions(FYRtcEngine.PERMISSIONS);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CallSdkServer callSdk = CallSdkServer.start();
        signInToChat("tk200001");
        Intent intent = new Intent(app, ChatActivity.class)
                .putExtra(ChatActivity.EXTRA_CONVERSATION_ID, "tk200001")
                .putExtra(ChatActivity.EXTRA_CHAT_TYPE, 1);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        // Idling the looper lets the chat screen's startup work finish before its extend menu is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();

        chat.findViewById(R.id.extend_item_video_call).performClick();
        // Robolectric does not launch started activities, so the intent the chat screen sent is
        // taken here and the call screen is built from it by hand.
        Intent started = Screens.started(chat, InCallActivity.class);
        assertEquals(InCallActivity.class.getName(), started.getComponent().getClassName());
        InCallActivity call = Robolectric.buildActivity(InCallActivity.class, started).setup().get();
        waitFor(() -> callInfo() != null && callInfo().getCallState() == InCallActivity.STATE_RUNNING);
        // The SDK server records the invite under "vostk200001", the peer id with a prefix.
        assertTrue(callSdk.invites().contains("vostk200001"));
        // the screen's call timer shows a second (it reads the wall clock, as the record's duration does)
        waitFor(() -> texts(call.getWindow().getDecorView()).contains("00:01"));
        // The click goes to the image inside the hang-up control, which is the view that ends the
        // call.
        call.findViewById(R.id.ccb_hangup).findViewById(R.id.image_call_control).performClick();
        // Call info turning null marks the end of the call, after which the record is expected in
        // the conversation.
        waitFor(() -> callInfo() == null);

        EMConversation conversation = EMClient.getInstance().chatManager().getConversation("tk200001");
        EMMessage record = conversation.getLastMessage();
        assertEquals("VoiceCall", record.getStringAttribute("msgType", ""));
        assertEquals(EMMessage.Direct.SEND, record.direct());
        // The default is true, so the check fails both when the flag is missing and when it is
        // set.
        assertFalse(record.getBooleanAttribute("isMissCall", true));
        String text = ((EMTextMessageBody) record.getBody()).getMessage();
        RecyclerView list = find(chat.getWindow().getDecorView(), RecyclerView.class).get(0);
        // The list's adapter fills after the record is stored, so its count is waited for rather
        // than read at once.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertTrue(row(list, 0) instanceof ChatRowVoiceCall);
        assertTrue(texts(row(list, 0)).toString(), texts(row(list, 0)).contains(text));
        // The timer showed 00:01 before hang-up, so the wall-clock duration is at least one
        // second; allowing 1 to 3 covers the polling gap, e.g. a hang-up after 1.4 s gives
        // "00:00:01".
        assertTrue(text, text.matches(app.getString(R.string.call_duration) + "  00:00:0[1-3]"));

        // a call the peer declines leaves its record with the reason
        callSdk.refuse("vostk200001", "Call declined");
        // The refusal is set before this click, so the new call is declined instead of running.
        chat.findViewById(R.id.extend_item_video_call).performClick();
        Robolectric.buildActivity(InCallActivity.class, Screens.started(chat, InCallActivity.class)).setup();
        // A second row means the declined call's record arrived after the first record.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(app.getString(R.string.call_declined), ((EMTextMessageBody) conversation.getLastMessage().getBody()).getMessage());
        assertTrue(texts(row(list, 1)).contains(app.getString(R.string.call_declined)));
    }
}
