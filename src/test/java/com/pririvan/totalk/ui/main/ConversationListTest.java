/*
 * Drives the main screen's chat tab and checks how the conversation list orders, pins, deletes and
 * opens conversations. Two received text messages go straight into the chat client's local store,
 * the main screen is built and switched to its chat tab, and the list fragment's RecyclerView is
 * found. The single test then changes that state in a fixed order: pin, then delete, then tap.
 * Each later check depends on the earlier step, so the tapped row 0 is the pinned conversation.
 */
package com.pririvan.totalk.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.pririvan.tkmob.core.TkMobProvider;
import com.pririvan.totalk.R;
import com.pririvan.totalk.chat.ChatTestBase;
import com.pririvan.totalk.chat.common.utils.AppUserManager;
import com.pririvan.totalk.chat.section.chat.activity.ChatActivity;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.util.PermissionRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The conversation list tab: the account's conversations show newest first with the OpenAI
 * greeting row the list adds; a pinned one moves to the top, a deleted one goes once the ad
 * dialog has counted down, and a tap opens a chat.
 */
public class ConversationListTest extends ChatTestBase {

    /**
     * Builds an incoming text message marked SUCCESS and saves it to the local store, so a
     * conversation exists without any delivery; the message time is what the list sorts on.
     */
    private static void received(String from, String to, String text, long time) {
        EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        message.setFrom(from);
        message.setTo(to);
        message.setMsgTime(time);
        message.setStatus(EMMessage.Status.SUCCESS);
        message.addBody(new EMTextMessageBody(text));
        EMClient.getInstance().chatManager().saveMessage(message);
    }

    /**
     * Linear scan over adapter positions that returns the first row whose texts contain the
     * string, or -1 when none does.
     */
    private static int indexOf(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (texts(row(list, i)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void conversationsShowNewestFirstPinDeleteAndOpenTheirChat() throws Exception {
        peer("conv_a");
        peer("conv_b");
        String me = signInToChat();
        AppUserManager.getInstance().setNickname("Me");
        // Grants the basic permissions before the main screen is built.
        shadowOf(app).grantPermissions(PermissionRequest.BASIC_PERMISSIONS);
        // Registers the provider only when no instance is running yet in this process.
        if (TkMobProvider.get() == null) {
            Robolectric.setupContentProvider(TkMobProvider.class);
        }
        long now = System.currentTimeMillis();
        // conv_a is 60 s old and conv_b 30 s old, so newest first puts conv_b above conv_a.
        received("conv_a", me, "older words", now - 60_000);
        received("conv_b", me, "newer words", now - 30_000);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        BottomNavigationView tabs = activity.findViewById(R.id.bottom_navigation_view);
        // Selecting another tab first makes the chat tab a real change of selection rather than a
        // reselect of the current item.
        tabs.setSelectedItemId(R.id.tab_main_call);
        tabs.setSelectedItemId(R.id.tab_main_im);
        // Runs the queued fragment transactions so the list fragment is attached before the search
        // below.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ConversationListFragment fragment = null;
        for (Fragment each : activity.getSupportFragmentManager().getFragments()) {
            if (each instanceof ConversationListFragment) {
                fragment = (ConversationListFragment) each;
            }
        }
        RecyclerView list = find(fragment.getView(), RecyclerView.class).get(0);
        // Rows load asynchronously, so the test waits for both conversations before comparing
        // positions.
        waitFor(() -> list.getAdapter().getItemCount() >= 2 && texts(list).contains("older words"));
        assertTrue(indexOf(list, "newer words") < indexOf(list, "older words"));
        // The greeting row only appears after the looper's clock moves 3 s forward.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        waitFor(() -> texts(list).contains("How can I assist you?"));

        row(list, indexOf(list, "older words")).performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the menu's listener directly with the pin item, which skips showing the popup.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_con_make_top));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Pinning must beat recency: the older conv_a is now at position 0.
        assertTrue(texts(row(list, 0)).contains("older words"));

        row(list, indexOf(list, "newer words")).performLongClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_con_delete));
        // Ten seconds of looper time let the countdown finish before the delete goes through.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        waitFor(() -> !texts(list).contains("newer words"));
        // Passes whether the conversation was removed or only emptied of messages.
        assertTrue(EMClient.getInstance().chatManager().getConversation("conv_b") == null
                || EMClient.getInstance().chatManager().getConversation("conv_b").getAllMsgCount() == 0);

        // Row 0 is conv_a, pinned and the only conversation left, so the opened chat must carry
        // its id.
        row(list, 0).performClick();
        Intent next = Screens.started(activity, ChatActivity.class);
        assertEquals("conv_a", next.getStringExtra(ChatActivity.EXTRA_CONVERSATION_ID));
    }
}
