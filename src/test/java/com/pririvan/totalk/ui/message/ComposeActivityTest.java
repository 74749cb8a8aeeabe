/*
 * Checks that device SMS threads can be opened and replied to. Each test seeds the shared
 * MessageStore with an inbox message or a system entry. bindDevice and sentSms are the test's view
 * of the backend: it writes a device row into the "goipDevice" table and reads sent rows from the
 * "goipSms" table, both keyed by account. The UI is then driven by clicks. Waits go through until:
 * its lambda answers null until the condition holds, and until hands back the first non-null
 * answer, which is why the conditions read "? true : null".
 */
package com.pririvan.totalk.ui.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.pririvan.totalk.R;
import com.pririvan.totalk.database.MessageStore;
import com.pririvan.totalk.testing.DeviceTestBase;
import com.pririvan.totalk.testing.Screens;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Device SMS: the SMS threads list opens a thread, and a reply goes out through the bound GoIP
 * device (/account/goipsms/sendSms); a reply the backend refuses is kept as failed and can be sent
 * again.
 */
public class ComposeActivityTest extends DeviceTestBase {

    @Test
    public void repliesInAThreadThroughTheDevice() {
        // Both calls use account "sms1", so the bound device and the SMS row that sentSms filters
        // on belong to the signed-in account.
        signIn("sms1");
        bindDevice("sms1");
        // One inbox message with origin id "in-1" makes exactly one thread, which is the single
        // row onlyThread waits for.
        MessageStore.getInstance(app).insertInboxMsg("+15550100", "are you there?", System.currentTimeMillis(), "in-1");

        // A bare AppCompatActivity only hosts the threads fragment, so any activity it starts
        // comes from the row tap.
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        View row = onlyThread(host);
        assertEquals("are you there?", ((TextView) row.findViewById(R.id.text_body)).getText().toString());
        row.performClick();
        // The Intent comes from the tap, so the address and thread id it carries are the ones the
        // threads list chose.
        Intent open = Screens.started(host.get(), ComposeActivity.class);
        assertNotNull(open);

        ActivityController<ComposeActivity> thread = Robolectric.buildActivity(ComposeActivity.class, open).setup();
        RecyclerView messages = thread.get().findViewById(R.id.recyclerView_message);
        // The thread must show the inbox message (count 1) before the send, so the later count of
        // 2 can only come from the reply.
        until(() -> messages.getAdapter().getItemCount() == 1 ? true : null);
        ((EditText) thread.get().findViewById(R.id.edit_message)).setText("on my way");
        thread.get().findViewById(R.id.btn_send).performClick();

        // The SMS row appears in "goipSms" only after the send request is handled, so the test
        // polls until sentSms finds one for "sms1".
        JSONObject sent = until(() -> sentSms("sms1"));
        assertEquals("+15550100", sent.getString("callee"));
        assertEquals("on my way", sent.getString("content"));
        // Two items: the inbox message followed by the reply just sent.
        assertEquals(2, messages.getAdapter().getItemCount());
        // Both controllers are taken through pause, stop and destroy, so neither activity outlives
        // the test.
        thread.pause().stop().destroy();
        host.pause().stop().destroy();
    }

    /** The reward ad entry of the threads list offers a reward video; a tap opens no SMS thread to its address. */
    @Test
    public void theRewardAdEntryOpensNoThread() {
        signIn("sms3");
        // The entry is keyed only by the reward ad address, so an empty body is enough to produce
        // the row.
        MessageStore.getInstance(app).insertSystemMsg(MessageStore.AD_REWARD_ADDRESS, "");

        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        View row = onlyThread(host);
        // The row shows the reward title string, not the stored address.
        assertEquals(app.getString(R.string.ad_reward_title), ((TextView) row.findViewById(R.id.text_title)).getText().toString());
        row.performClick();
        // No activity was queued by the tap, so no ComposeActivity was opened for the ad address.
        assertNull(shadowOf(host.get()).getNextStartedActivity());
        host.pause().stop().destroy();
    }

    @Test
    public void aRefusedReplyIsKeptAsFailedAndSentAgain() {
        signIn("sms2");
        MessageStore.getInstance(app).insertInboxMsg("+15550101", "hello", System.currentTimeMillis(), "in-2");
        // The thread id is looked up by the inbox message's origin id, because the hand-built
        // Intent needs it alongside the address.
        int threadId = MessageStore.getInstance(app).getThreadIdByOriginId(MessageStore.TYPE_SMS_INBOX, "in-2");
        Intent open = new Intent(app, ComposeActivity.class)
                .putExtra(ComposeActivity.KEY_ADDRESS, "+15550101")
                .putExtra(ComposeActivity.KEY_THREAD_ID, threadId);
        ActivityController<ComposeActivity> thread = Robolectric.buildActivity(ComposeActivity.class, open).setup();
        RecyclerView messages = thread.get().findViewById(R.id.recyclerView_message);
        until(() -> messages.getAdapter().getItemCount() == 1 ? true : null);

        // No device is bound yet, so the backend refuses the SMS.
        ((EditText) thread.get().findViewById(R.id.edit_message)).setText("hi back");
        thread.get().findViewById(R.id.btn_send).performClick();
        // Adapter position 1 is the reply below the inbox message. layOut runs on every poll
        // because only a layout pass binds view holders; without it
        // findViewHolderForAdapterPosition would keep returning null.
        View resend = until(() -> {
            layOut(messages);
            RecyclerView.ViewHolder row = messages.findViewHolderForAdapterPosition(1);
            View button = row == null ? null : row.itemView.findViewById(R.id.btn_resend);
            return button != null && button.getVisibility() == View.VISIBLE ? button : null;
        });

        // With a device bound now, the resend is expected to reach the backend, unlike the first
        // send.
        bindDevice("sms2");
        resend.performClick();
        JSONObject sent = until(() -> sentSms("sms2"));
        assertEquals("hi back", sent.getString("content"));
        // The resend button going GONE shows the reply is no longer kept as failed. Position 1 is
        // known to be bound from the earlier wait.
        until(() -> {
            layOut(messages);
            View button = messages.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btn_resend);
            return button.getVisibility() == View.GONE ? true : null;
        });
        thread.pause().stop().destroy();
    }

    /** Shows the SMS threads list in the host and answers the row of its one thread. */
    private static View onlyThread(ActivityController<AppCompatActivity> host) {
        // commitNow attaches the fragment synchronously, so requireView already has a view to
        // return on the next line.
        ConversationsFragment threads = new ConversationsFragment();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, threads).commitNow();
        ListView list = threads.requireView().findViewById(R.id.list_conversation);
        // getView(0, null, list) asks the adapter to inflate a fresh row. No layout pass of the
        // ListView is needed to read or click it.
        until(() -> list.getAdapter().getCount() == 1 ? true : null);
        return list.getAdapter().getView(0, null, list);
    }

    /**
     * The serial is derived from the account id, so "sms1" gives "SMS1-0000-0000-0000". It is
     * stored under the account id as key.
     */
    private void bindDevice(String accountId) {
        JSONObject device = new JSONObject();
        device.put("sn", accountId.toUpperCase() + "-0000-0000-0000");
        backend.store().table("goipDevice").put(accountId, device);
    }

    /**
     * Scans every "goipSms" row and returns the first one whose accountId matches. It returns null
     * when there is none, which until treats as not yet.
     */
    private JSONObject sentSms(String accountId) {
        for (Object each : backend.store().table("goipSms").values()) {
            if (accountId.equals(((JSONObject) each).getString("accountId"))) {
                return (JSONObject) each;
            }
        }
        return null;
    }

    /**
     * Exact 1080×1920 specs give the RecyclerView a fixed size, so a measure and layout pass can
     * bind its visible rows.
     */
    private static void layOut(RecyclerView view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }
}
