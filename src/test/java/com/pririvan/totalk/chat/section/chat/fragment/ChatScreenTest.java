package com.pririvan.totalk.chat.section.chat.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.modules.chat.EaseChatLayout;
import com.hyphenate.easeui.modules.menu.EasePopupWindowHelper;
import com.hyphenate.easeui.modules.menu.MenuItemBean;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.vo.EditMsgVO;
import com.pririvan.totalk.R;
import com.pririvan.totalk.chat.ChatTestBase;
import com.pririvan.totalk.chat.section.chat.ChatPresenter;
import com.pririvan.totalk.chat.section.chat.activity.ChatActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Collections;

/**
 * The 1:1 chat screen: a typed text goes out encoded and shows as typed; its long-press menu
 * recalls it; the menu offers recall for five minutes and editing for six hours; an edit from the
 * sender reaches the received copy.
 */
public class ChatScreenTest extends ChatTestBase {

    private ChatActivity open(String conversationId) {
        Intent intent = new Intent(app, ChatActivity.class);
        intent.putExtra(ChatActivity.EXTRA_CONVERSATION_ID, conversationId);
        intent.putExtra(ChatActivity.EXTRA_CHAT_TYPE, 1);
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void typedTextGoesOutEncodedShowsAsTypedAndIsRecalledFromItsMenu() throws Exception {
        signInToChat();
        String peer = peer("peer1");
        ChatActivity activity = open(peer);
        EaseChatLayout chatLayout = find(activity.getWindow().getDecorView(), EaseChatLayout.class).get(0);

        chatLayout.getChatInputMenu().getPrimaryMenu().getEditText().setText("hello there");
        chatLayout.getChatInputMenu().getPrimaryMenu().getSendBtn().performClick();
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(peer);
        waitFor(() -> conversation.getLastMessage() != null
                && conversation.getLastMessage().status() == EMMessage.Status.SUCCESS);

        EMMessage sent = conversation.getLastMessage();
        assertTrue(sent.getBooleanAttribute("encoded", false));
        assertEquals("hello there", EaseCommonUtils.decodeMsg(app, sent));
        assertFalse("hello there".equals(((EMTextMessageBody) sent.getBody()).getMessage()));
        assertTrue(texts(activity.getWindow().getDecorView()).contains("hello there"));

        RecyclerView list = find(chatLayout, RecyclerView.class).get(0);
        View row = list.getLayoutManager().findViewByPosition(list.getAdapter().getItemCount() - 1);
        row.findViewById(R.id.bubble).performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem recall = menu.getMenu().findItem(R.id.action_chat_recall);
        assertTrue(menu.getMenu().findItem(R.id.action_chat_edit) != null);
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(recall);
        waitFor(() -> EMClient.getInstance().chatManager().getMessage(sent.getMsgId()) == null
                || EMClient.getInstance().chatManager().getMessage(sent.getMsgId()) != sent);
        assertFalse(texts(activity.getWindow().getDecorView()).contains("hello there"));
    }

    @Test
    public void theMenuOffersRecallForFiveMinutesAndEditingForSixHours() throws Exception {
        signInToChat();
        String peer = peer("peer2");
        ChatActivity activity = open(peer);
        ChatFragment fragment = (ChatFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fl_fragment);
        long now = System.currentTimeMillis();

        assertEquals("[recall, edit]", visible(fragment, sent(peer, now - 4 * 60_000L)));
        assertEquals("[edit]", visible(fragment, sent(peer, now - 6 * 60_000L)));
        assertEquals("[]", visible(fragment, sent(peer, now - 7 * 60 * 60_000L)));
    }

    @Test
    public void anEditFromTheSenderGivesTheReceivedCopyItsNewText() throws Exception {
        String me = signInToChat();
        String editor = peer("editor1");
        EMMessage received = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        received.setFrom(editor);
        received.setTo(me);
        received.setAttribute("encoded", true);
        EaseChatLayout.setText(received, "before");
        EMClient.getInstance().chatManager().saveMessage(received);
        assertEquals("before", EaseCommonUtils.decodeMsg(app, received));

        EMMessage edit = EMMessage.createReceiveMessage(EMMessage.Type.CMD);
        edit.setFrom(editor);
        edit.setTo(me);
        edit.addBody(new EMCmdMessageBody(EaseChatLayout.ACTION_EDIT_MESSAGE));
        EditMsgVO vo = new EditMsgVO();
        vo.setMsgId(received.getMsgId());
        vo.setNewString("after");
        edit.setAttribute("message_ext_data", JSON.toJSONString(vo));
        ChatPresenter.getInstance().onCmdMessageReceived(Collections.singletonList(edit));

        assertEquals("after", EaseCommonUtils.decodeMsg(app, EMClient.getInstance().chatManager().getMessage(received.getMsgId())));
    }

    private static EMMessage sent(String peer, long time) {
        EMMessage message = EMMessage.createTxtSendMessage("text", peer);
        message.setMsgTime(time);
        return message;
    }

    private static String visible(ChatFragment fragment, EMMessage message) {
        EasePopupWindowHelper helper = new EasePopupWindowHelper();
        helper.addItemMenu(new MenuItemBean(0, R.id.action_chat_recall, 1, "recall"));
        helper.addItemMenu(new MenuItemBean(0, R.id.action_chat_edit, 2, "edit"));
        fragment.onPreMenu(helper, message);
        StringBuilder names = new StringBuilder("[");
        for (MenuItemBean item : helper.getVisibleItems()) {
            names.append(names.length() > 1 ? ", " : "").append(item.getTitle());
        }
        return names.append("]").toString();
    }
}
