/*
 * Robolectric tests that drive ChatActivity with the real chat client and check what a second
 * account sees after the first one acts. Each test signs in as the sender and sends text through
 * the input menu. It waits until the conversation reports the send as SUCCESS, then edits, recalls
 * or forwards through the menu or EditMsgDialogFragment. Next it logs out, logs in on the same
 * client as the receiver and reads the texts of the receiver's chat screen. The order matters: the
 * sender's actions must finish while the receiver is offline, and only then does the login hand
 * them over.
 */
package com.pririvan.totalk.chat.section.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.modules.chat.EaseChatLayout;
import com.pririvan.totalk.R;
import com.pririvan.totalk.chat.ChatTestBase;
import com.pririvan.totalk.chat.EditMsgDialogFragment;
import com.pririvan.totalk.chat.common.db.DatabaseManager;
import com.pririvan.totalk.chat.section.chat.activity.ChatActivity;
import com.pririvan.totalk.testing.Screens;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.List;

/**
 * A sender's edit and recall reach the receiver through the chat service: the receiver, logged
 * out meanwhile, is handed the edit command and the recall when it logs in, and its chat shows
 * the new text and the recall notice. A forward into a group with a text that mentions its members
 * reaches the other members.
 */
public class EditRecallDeliveryTest extends ChatTestBase {

    /** Opens the 1:1 chat the way the app does. */
    private ChatActivity open(String conversationId) {
        // A 1:1 chat is opened with chat type 1; the group tests below call the two-argument form
        // with 2.
        return open(conversationId, 1);
    }

    private ChatActivity open(String conversationId, int chatType) {
        // The activity is started the app's way through actionStart, and Screens.started hands
        // back the intent that start produced. The activity is then built from that same intent,
        // so it carries whatever extras actionStart put on it.
        ChatActivity.actionStart(app, conversationId, chatType);
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class,
                Screens.started(app, ChatActivity.class)).setup().get();
        // Runs the work that setup posted to the main thread, such as loading the message list,
        // before any caller looks at views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Fills the primary input menu's text box and clicks send. Sending finishes asynchronously, so
     * callers wait on the conversation's message status before they use the result.
     */
    private static void send(EaseChatLayout chat, String text) {
        chat.getChatInputMenu().getPrimaryMenu().getEditText().setText(text);
        chat.getChatInputMenu().getPrimaryMenu().getSendBtn().performClick();
    }

    @Test
    public void theSendersEditAndRecallReachTheReceiversChatWhenItLogsIn() throws Exception {
        String reader = peer("reader1");
        String me = signInToChat();
        // The sender opens the chat with the receiver, so its conversation id is the receiver's
        // name.
        ChatActivity sender = open(reader);
        EaseChatLayout chat = find(sender.getWindow().getDecorView(), EaseChatLayout.class).get(0);
        // Two messages go out in this order, so row 0 is the one that gets edited and row 1 is the
        // one that gets recalled.
        send(chat, "see you at six");
        send(chat, "wrong chat");
        EMConversation sent = EMClient.getInstance().chatManager().getConversation(reader);
        // Waits until the conversation holds both messages and the later one has succeeded, so the
        // menu actions below act on delivered messages.
        waitFor(() -> sent.getAllMsgCount() == 2 && sent.getLastMessage().status() == EMMessage.Status.SUCCESS);

        RecyclerView list = find(chat, RecyclerView.class).get(0);
        // Asks the base helper for the edit item on row 0. The dialog this opens lives among the
        // child fragments of the fragment in fl_fragment, which the loop below searches.
        menu(list, 0, R.id.action_chat_edit);
        EditMsgDialogFragment dialog = null;
        // Keeps the last EditMsgDialogFragment found. If none is found, dialog stays null and the
        // next statement throws, which fails the test.
        for (Fragment each : sender.getSupportFragmentManager().findFragmentById(R.id.fl_fragment).getChildFragmentManager().getFragments()) {
            if (each instanceof EditMsgDialogFragment) {
                dialog = (EditMsgDialogFragment) each;
            }
        }
        ((EditText) dialog.getDialog().findViewById(R.id.edit)).setText("see you at seven");
        dialog.getDialog().findViewById(R.id.ok_tv).performClick();
        // The recall acts on row 1, "wrong chat". The idle below lets the edit and the recall both
        // go out before the sender logs out.
        menu(list, 1, R.id.action_chat_recall);
        shadowOf(Looper.getMainLooper()).idle();

        // Signing the sender out and the receiver in on the same client means the edit command and
        // the recall reach the receiver only as part of its login.
        EMClient.getInstance().logout(false);
        EMClient.getInstance().login(reader, "IM_PASSWORD_PLACEHOLDER", null);
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver's side of the 1:1 chat is keyed by the sender's name.
        View received = open(me).getWindow().getDecorView();
        // The expected notice is the recall string filled with the sender's nickname, as the local
        // database holds it, so the screen must show exactly this text.
        String notice = app.getString(R.string.msg_recall_by_user, DatabaseManager.getInstance(app).getUserNickname(me));
        // Waits for the notice first, then takes one snapshot of the screen's texts for all the
        // assertions below.
        waitFor(() -> texts(received).contains(notice));
        List<String> shown = texts(received);
        assertTrue(shown.toString(), shown.contains("see you at seven"));
        assertFalse(shown.toString(), shown.contains("see you at six"));
        assertFalse(shown.toString(), shown.contains("wrong chat"));
        // The edit command and the recall add no messages of their own: the receiver's
        // conversation holds two entries, matching the two sent.
        assertEquals(2, EMClient.getInstance().chatManager().getConversation(me).getAllMsgCount());
    }

    @Test
    public void anEditInAGroupReachesTheOtherMembers() throws Exception {
        String reader = peer("reader2");
        signInToChat();
        // Creates a group whose only invited member is the receiver. Its id is then read from the
        // client's group list.
        EMClient.getInstance().groupManager().asyncCreateGroup("friends", "", new String[]{reader}, "", null, null);
        String group = EMClient.getInstance().groupManager().getAllGroups().get(0).getGroupId();
        // Chat type 2 opens the group conversation.
        ChatActivity sender = open(group, 2);
        EaseChatLayout chat = find(sender.getWindow().getDecorView(), EaseChatLayout.class).get(0);
        send(chat, "see you at six");
        EMConversation sent = EMClient.getInstance().chatManager().getConversation(group);
        // Only one message is sent here, so the edit targets row 0.
        waitFor(() -> sent.getAllMsgCount() == 1 && sent.getLastMessage().status() == EMMessage.Status.SUCCESS);

        menu(find(chat, RecyclerView.class).get(0), 0, R.id.action_chat_edit);
        // Unlike the first test, the dialog is filled inside the loop. If no dialog is found,
        // nothing is typed and the test fails later at the text assertions.
        for (Fragment each : sender.getSupportFragmentManager().findFragmentById(R.id.fl_fragment).getChildFragmentManager().getFragments()) {
            if (each instanceof EditMsgDialogFragment) {
                ((EditText) ((EditMsgDialogFragment) each).getDialog().findViewById(R.id.edit)).setText("see you at seven");
                ((EditMsgDialogFragment) each).getDialog().findViewById(R.id.ok_tv).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        EMClient.getInstance().logout(false);
        EMClient.getInstance().login(reader, "IM_PASSWORD_PLACEHOLDER", null);
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver reads the group's chat right after the login idle, with no waitFor, so the
        // edit must already be applied by then.
        List<String> shown = texts(open(group, 2).getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("see you at seven"));
        assertFalse(shown.toString(), shown.contains("see you at six"));
    }

    @Test
    public void aForwardIntoAGroupWithATextThatMentionsTheMembersReachesThem() throws Exception {
        String reader = peer("reader3");
        signInToChat();
        EMClient.getInstance().groupManager().asyncCreateGroup("friends", "", new String[]{reader}, "", null, null);
        String group = EMClient.getInstance().groupManager().getAllGroups().get(0).getGroupId();
        // The text to forward is first sent in the 1:1 chat with the receiver, so that a message
        // id exists to forward.
        ChatActivity sender = open(reader);
        send(find(sender.getWindow().getDecorView(), EaseChatLayout.class).get(0), "see you at six");
        EMConversation sent = EMClient.getInstance().chatManager().getConversation(reader);
        waitFor(() -> sent.getAllMsgCount() == 1 && sent.getLastMessage().status() == EMMessage.Status.SUCCESS);

        // Builds the arguments EditMsgDialogFragment.show takes for a forward: the TYPE value this
        // test uses, the id of the sent message, and the target group with its chat type.
        Bundle forward = new Bundle();
        forward.putString(EditMsgDialogFragment.TYPE, "1");
        forward.putString(EditMsgDialogFragment.MSG_ID, sent.getLastMessage().getMsgId());
        forward.putString(EditMsgDialogFragment.FORWARD_CONVERSATION_ID, group);
        forward.putSerializable(EditMsgDialogFragment.FORWARD_MSG_TYPE, EMMessage.ChatType.GroupChat);
        EditMsgDialogFragment dialog = EditMsgDialogFragment.show(sender.getSupportFragmentManager(), forward);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) dialog.getDialog().findViewById(R.id.edit)).setText("@All bring the map");
        dialog.getDialog().findViewById(R.id.ok_tv).performClick();
        // Advances the main looper by a second, so delayed work started by confirming the forward
        // also runs before the sender logs out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        EMClient.getInstance().logout(false);
        EMClient.getInstance().login(reader, "IM_PASSWORD_PLACEHOLDER", null);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = texts(open(group, 2).getWindow().getDecorView());
        // The receiver, a member of the group, must see the forwarded text with its mention as
        // typed.
        assertTrue(shown.toString(), shown.contains("@All bring the map"));
    }
}
