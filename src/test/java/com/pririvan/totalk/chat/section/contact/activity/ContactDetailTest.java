/*
 * Exercises ContactDetailActivity, built by Robolectric from the friend's EaseUser as read from
 * the local user table, and checks each result against both the screen and the chat service's
 * block list. The first test runs remark, then block, then unblock in that order on one activity.
 * The second changes the block list straight through the chat SDK, then logs out and back in with
 * IMRepository and waits for the stored contact flag to change. Both tests poll with waitFor
 * because the SDK answers on its own threads.
 */
package com.pririvan.totalk.chat.section.contact.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.domain.EaseUser;
import com.pririvan.totalk.R;
import com.pririvan.totalk.chat.ChatTestBase;
import com.pririvan.totalk.chat.common.db.DatabaseManager;
import com.pririvan.totalk.chat.common.db.dao.UserDao;
import com.pririvan.totalk.chat.common.repositories.IMRepository;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A friend's detail screen: a remark is kept on this device and shown, and the block button
 * blocks the friend on the chat service and unblocks again; a block made on another device
 * reaches this one's contacts (Room) at log-in, and so does its removal.
 */
public class ContactDetailTest extends ChatTestBase {

    /**
     * Turns the SDK's asynchronous block-list fetch into a blocking call: the success callback
     * puts the list into an AtomicReference, which makes it visible to the test thread, and
     * waitFor polls until the reference is set. onError leaves the reference null, so a failed
     * fetch never satisfies the wait and never returns a list.
     */
    private static List<String> blackList() {
        AtomicReference<List<String>> list = new AtomicReference<>();
        EMClient.getInstance().contactManager().aysncGetBlackListFromServer(new callback.ImValueCallBack<List<String>>() {
            @Override
            public void onSuccess(List<String> value) {
                list.set(value);
            }

            @Override
            public void onError(int error, String errorMsg) {
            }
        });
        waitFor(() -> list.get() != null);
        return list.get();
    }

    @Test
    public void aRemarkIsShownAndTheBlockButtonBlocksAndUnblocks() throws Exception {
        String name = otherAccount("erin_chat", "5550404", "Erin");
        signInToChat(name);
        EaseUser friend = DatabaseManager.getInstance(app).getUserDao().getUser(name);
        Intent intent = new Intent(app, ContactDetailActivity.class);
        intent.putExtra("user", friend);
        intent.putExtra("isFriend", true);
        // setup() drives the activity through create, start and resume, so its views exist before
        // the clicks.
        ContactDetailActivity activity = Robolectric.buildActivity(ContactDetailActivity.class, intent).setup().get();

        activity.findViewById(R.id.tv_note).performClick();
        // The remark dialog shows asynchronously, so the test waits until the latest shadow dialog
        // is showing before it reaches into that dialog's views.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_input_nickname)).setText("Best friend");
        dialog.findViewById(R.id.btn_confire).performClick();
        // tv_nick turning visible is the screen's sign that the remark was applied, so the saved
        // local name is read only after it.
        waitFor(() -> activity.findViewById(R.id.tv_nick).getVisibility() == View.VISIBLE);
        assertEquals("Best friend", DatabaseManager.getInstance(app).getLocalName(name));

        TextView black = activity.findViewById(R.id.btn_black);
        black.performClick();
        // The label switching to unblock only shows the screen's state; the block list is then
        // fetched from the server to prove the block took effect there too.
        waitFor(() -> activity.getString(R.string.unblock).contentEquals(black.getText()));
        assertTrue(blackList().contains(name));

        // The same button, now labelled unblock, is clicked again; the label wait in between makes
        // sure the first request finished before the second starts.
        black.performClick();
        waitFor(() -> activity.getString(R.string.block_user).contentEquals(black.getText()));
        assertTrue(!blackList().contains(name));
    }

    @Test
    public void aBlockMadeOnAnotherDeviceIsSyncedAtLogInAndAnUnblockClearsIt() throws Exception {
        String name = otherAccount("fay_chat", "5550505", "Fay");
        String me = signInToChat(name);
        UserDao users = DatabaseManager.getInstance(app).getUserDao();
        // Blocking through the SDK, outside the detail screen, makes the change that the log-out
        // and the fresh loginToIm must carry into the local contacts.
        EMClient.getInstance().contactManager().addUserToBlackList(name, false);
        EMClient.getInstance().logout(false);
        new IMRepository().loginToIm(me);
        // A contact value of 1 marks the synced block; the intent is built only after this wait,
        // so the activity gets the updated row, here without an isFriend extra.
        waitFor(() -> users.getUser(name).getContact() == 1);
        Intent intent = new Intent(app, ContactDetailActivity.class).putExtra("user", users.getUser(name));
        ContactDetailActivity activity = Robolectric.buildActivity(ContactDetailActivity.class, intent).setup().get();
        assertEquals(activity.getString(R.string.unblock), ((TextView) activity.findViewById(R.id.btn_black)).getText().toString());

        EMClient.getInstance().contactManager().removeUserFromBlackList(name);
        EMClient.getInstance().logout(false);
        new IMRepository().loginToIm(me);
        // After the unblock and a second log-in cycle, the contact flag returns to 0 while
        // isFriend stays 1, so clearing the block keeps the friendship.
        waitFor(() -> users.getUser(name).getContact() == 0);
        assertEquals(1, users.getUser(name).getIsFriend());
    }
}
