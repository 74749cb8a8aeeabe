/*
 * Tests the block list under Robolectric in one flow. A user is blocked on the server, and this
 * device logs out and back in to pick the block up. The settings screen, the friends list and the
 * block list are then checked. Clicks on rows only record intents, so each next screen is built by
 * hand from the captured intent. The block list and the friends list are then cycled through pause
 * and resume so they reload after the unblock.
 */
package com.pririvan.totalk.chat.section.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.hyphenate.chat.EMClient;
import com.pririvan.totalk.R;
import com.pririvan.totalk.chat.ChatTestBase;
import com.pririvan.totalk.chat.common.repositories.IMRepository;
import com.pririvan.totalk.chat.section.contact.activity.ContactBlackListActivity;
import com.pririvan.totalk.chat.section.contact.activity.ContactDetailActivity;
import com.pririvan.totalk.chat.section.contact.activity.ContactListActivity;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.ui.me.ImSettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The block list: the settings row counts the blocked users, opens the list of them, and a user
 * unblocked from there (through their detail) leaves the list and the count, and is back in the
 * friends list, which leaves blocked friends out.
 */
public class BlockListTest extends ChatTestBase {

    @Test
    public void theSettingsRowOpensTheBlockedUsersAndOneUnblockedFromThereLeavesTheList() throws Exception {
        String name = otherAccount("gus_chat", "5550606", "Gus");
        // The id returned here is the one later passed to `loginToIm` to sign back in.
        String me = signInToChat(name);
        ImSettingActivity settings = Robolectric.buildActivity(ImSettingActivity.class,
                new Intent(app, ImSettingActivity.class)).setup().get();
        // The blocks row's count starts at 0.
        assertTrue(texts(settings.findViewById(R.id.hv_blocks)).contains("0"));

        // Blocked on another device: the block reaches this one's stored users at log-in.
        EMClient.getInstance().contactManager().addUserToBlackList(name, false);
        // Logging out and back in is what makes this device load the block made through the
        // contact manager.
        EMClient.getInstance().logout(false);
        new IMRepository().loginToIm(me);
        // The settings screen stays alive across the re-login, so its count is polled until it
        // reads 1.
        waitFor(() -> texts(settings.findViewById(R.id.hv_blocks)).contains("1"));
        ActivityController<ContactListActivity> friends = Robolectric.buildActivity(ContactListActivity.class,
                new Intent(app, ContactListActivity.class)).setup();
        RecyclerView friendRows = friends.get().findViewById(R.id.rv_list);
        // Gus is the only friend and is now blocked, so the friends list shows its empty text.
        waitFor(() -> texts(friendRows).contains(app.getString(R.string.contact_empty)));

        settings.findViewById(R.id.hv_blocks).performClick();
        // `Screens.started` returns the intent the click started, and the block list activity is
        // built from it.
        Intent open = Screens.started(settings, ContactBlackListActivity.class);
        assertEquals(ContactBlackListActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<ContactBlackListActivity> list = Robolectric.buildActivity(ContactBlackListActivity.class, open).setup();
        RecyclerView rows = list.get().findViewById(R.id.rv_list);
        // Exactly one row, Gus, is expected.
        waitFor(() -> rows.getChildCount() == 1 && texts(rows).contains("Gus"));
        assertTrue(texts(list.get().getWindow().getDecorView()).contains(app.getString(R.string.contact_black_list)));

        rows.getChildAt(0).performClick();
        Intent detail = Screens.started(list.get(), ContactDetailActivity.class);
        assertEquals(ContactDetailActivity.class.getName(), detail.getComponent().getClassName());
        ContactDetailActivity user = Robolectric.buildActivity(ContactDetailActivity.class, detail).setup().get();
        TextView black = user.findViewById(R.id.btn_black);
        // For a blocked user the button offers unblocking.
        assertEquals(app.getString(R.string.unblock), black.getText().toString());
        black.performClick();
        // The label turns into the block action once the unblock has gone through.
        waitFor(() -> app.getString(R.string.block_user).contentEquals(black.getText()));

        // Pausing and resuming makes the block list reload, after which it shows its empty text
        // and the settings count drops back to 0.
        list.pause().resume();
        waitFor(() -> texts(rows).contains(app.getString(R.string.contact_black_list_empty)));
        waitFor(() -> texts(settings.findViewById(R.id.hv_blocks)).contains("0"));
        // The friends list is reloaded the same way, and Gus is back in it.
        friends.pause().resume();
        waitFor(() -> texts(friendRows).contains("Gus"));
    }
}
