/*
 * Each test seeds the test backend's "records" table under its own account id, builds the list and
 * player activities with ActivityControllers, and plays the media side through ShadowMediaPlayer
 * entries keyed by the link the list hands the player. Rows are found by a helper that lays out
 * the RecyclerView at a fixed size and retries until the holder exists. The record helper builds a
 * recording that started 61 seconds before now and expires a day later, with isRecordExists saying
 * whether the file is ready. The download tests bind or start DownloadService directly and compare
 * the bytes written under the cache dir with the audio stored on the record. The fee test also
 * checks that the wallet's dct balance drops from 2 to 0.5.
 */
package com.pririvan.totalk.ui.me;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.hyphenate.easeui.down.DownloadService;
import com.pririvan.totalk.R;
import com.pririvan.totalk.testing.DeviceTestBase;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.view.swiperecyclerview.SwipeRecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Call recordings: the list (/record/fetchRecords) opens a ready recording in the player with
 * the link the backend gives (/record/fetchRecordUrl), and downloads it (the fee asked by
 * /record/downloadCheck, the file served at the download link, /record/downloadedNotify, which
 * takes the fee from the wallet); the download service, started with a link, saves the file; a
 * recording still being made does not open, and a long press removes one (/record/remove); one
 * whose link the player cannot open ignores play and closes cleanly.
 */
public class MyRecordListActivityTest extends DeviceTestBase {

    @Test
    public void opensARecordingInThePlayer() {
        signIn("rec1");
        // records returns the live list held by the backend, so whatever is added here is what the
        // fetch returns.
        List<JSONObject> records = records("rec1");
        records.add(record("call-1", "Y"));
        ActivityController<MyRecordListActivity> list = Robolectric.buildActivity(MyRecordListActivity.class,
                new Intent(app, MyRecordListActivity.class)).setup();
        View row = row(list.get(), 0);
        // calleeMobile "15550100" is shown with a leading plus.
        assertEquals("+15550100", ((TextView) row.findViewById(R.id.record_mobile_tv)).getText().toString());
        // Formatted with the default locale and zone, so the comparison holds wherever the test
        // runs.
        String start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .format(new Date(records.get(0).getLongValue("callStartTime")));
        assertEquals(start, ((TextView) row.findViewById(R.id.record_start_tv)).getText().toString());
        row.performClick();
        Intent open = Screens.started(list.get(), MyRecordActivity.class);
        String url = open.getStringExtra("url");
        // The link points at the test backend and names the call id, as /record/fetchRecordUrl
        // answered it.
        assertTrue(url, url.startsWith(backend.url()) && url.contains("call-1"));

        // The player shadow must know this link before the activity prepares it: 61000 ms long,
        // with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(61_000, 0));
        ActivityController<MyRecordActivity> player = Robolectric.buildActivity(MyRecordActivity.class, open).setup();
        TextView duration = player.get().findViewById(R.id.record_duration_time_tv);
        // The expected text comes from the activity's own formatter for 61000 ms, so the check
        // does not depend on its format.
        String minute = player.get().getTimeFromLong(61_000, false);
        // until returns once the supplier gives a non-null value, so false is mapped to null to
        // keep waiting.
        until(() -> minute.equals(duration.getText().toString()) ? true : null);
        assertEquals("+15550100", ((TextView) player.get().findViewById(R.id.record_mobile_tv)).getText().toString());
        player.pause().stop().destroy();
        list.pause().stop().destroy();
    }

    @Test
    public void aRecordingThatCannotBeOpenedIgnoresPlayAndClosesCleanly() {
        signIn("rec4");
        records("rec4").add(record("call-5", "Y"));
        ActivityController<MyRecordListActivity> list = Robolectric.buildActivity(MyRecordListActivity.class,
                new Intent(app, MyRecordListActivity.class)).setup();
        row(list.get(), 0).performClick();
        Intent open = Screens.started(list.get(), MyRecordActivity.class);
        // Opening this link makes the player shadow throw an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(open.getStringExtra("url")), new IOException("not found"));
        // As on a phone, a player call that its state does not allow fails.
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "ASSERT");
        try {
            ActivityController<MyRecordActivity> player = Robolectric.buildActivity(MyRecordActivity.class, open).setup();
            idle();
            // Tapping play after the failed open must not call the player in a state that forbids
            // it; with ASSERT such a call throws here.
            player.get().findViewById(R.id.record_show_layout).performClick();
            // Closing must likewise make no call the player's state forbids.
            player.pause().stop().destroy();
        } finally {
            // Cleared in finally so later tests get the shadow's default behaviour even when this
            // one fails.
            System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
        }
        list.pause().stop().destroy();
    }

    @Test
    public void downloadsARecordingAfterTheFeeIsConfirmed() throws Exception {
        signIn("rec3");
        JSONObject recording = record("call-4", "Y");
        // The bytes the backend serves for this recording, compared byte for byte with the saved
        // file.
        byte[] audio = {'I', 'D', '3', 4, 0, 0, 0, 0, 0, 0, (byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64};
        recording.put("audio", audio);
        // A fee of 1.5 against a dct balance of 2 leaves 0.5 once the download is reported.
        recording.put("dctFee", "1.5");
        records("rec3").add(recording);
        JSONObject wallet = new JSONObject();
        wallet.put("address", "ADDR-rec3");
        wallet.put("dct", new BigDecimal("2"));
        wallet.put("point", BigDecimal.ZERO);
        backend.store().table("wallet").put("rec3", wallet);
        // a phone creates the service that the screen binds; Robolectric hands over its binder
        IBinder download = Robolectric.buildService(DownloadService.class).create().get().onBind(null);
        // Registers that binder, so binding to DownloadService from the screen connects to the
        // service created above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), download);
        ActivityController<MyRecordListActivity> list = Robolectric.buildActivity(MyRecordListActivity.class,
                new Intent(app, MyRecordListActivity.class)).setup();
        row(list.get(), 0).performClick();
        Intent open = Screens.started(list.get(), MyRecordActivity.class);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(open.getStringExtra("url")), new ShadowMediaPlayer.MediaInfo(61_000, 0));
        ActivityController<MyRecordActivity> player = Robolectric.buildActivity(MyRecordActivity.class, open).setup();

        player.get().findViewById(R.id.record_down_layout).performClick();
        // Waits until the latest dialog is the fee dialog, which appears only after the fee check
        // answers.
        RecordDownloadDialog fee = until(() -> ShadowDialog.getLatestDialog() instanceof RecordDownloadDialog
                ? (RecordDownloadDialog) ShadowDialog.getLatestDialog() : null);
        assertEquals("1.5 DCT", ((TextView) fee.findViewById(R.id.dialog_record_download_amount_tv)).getText().toString());
        fee.findViewById(R.id.btn_ok).performClick();
        // The record's "downloaded" entry stays null until the backend marks it, and until waits
        // through the nulls.
        until(() -> recording.get("downloaded"));
        // compareTo is used, not equals, so a result of 0.5 passes whatever its scale.
        assertEquals(0, new BigDecimal("0.5").compareTo(wallet.getBigDecimal("dct")));
        // The file name joins the mobile shown on the player, a dash, the "start" extra and
        // ".mp3", inside ToTalk_Recording under the cache dir.
        String name = ((TextView) player.get().findViewById(R.id.record_mobile_tv)).getText() + "-" + open.getStringExtra("start") + ".mp3";
        File saved = new File(app.getCacheDir(), "ToTalk_Recording/" + name);
        assertArrayEquals(audio, Files.readAllBytes(saved.toPath()));
        player.pause().stop().destroy();
        list.pause().stop().destroy();
    }

    @Test
    public void theDownloadServiceStartedWithALinkSavesTheFile() throws Exception {
        JSONObject recording = record("call-5", "Y");
        byte[] audio = {'I', 'D', '3', 4, 0, 0, 0, 0, 0, 0};
        recording.put("audio", audio);
        records("rec5").add(recording);
        Intent start = new Intent(app, DownloadService.class)
                .putExtra(DownloadService.URL, backend.url() + "/record/file/call-5.mp3")
                .putExtra(DownloadService.TYPE, "audio/mpeg")
                .putExtra(DownloadService.FOLDER_NAME, "ToTalk_Recording")
                .putExtra(DownloadService.FILE_NAME, "call-5.mp3");
        // startCommand(flags 0, startId 1) runs onStartCommand directly, with no binding involved.
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls the service's notification until its text reads down_load_end; only then is the
        // file read.
        until(() -> {
            Notification shown = shadowOf(notifications).getNotification(DownloadService.NOTIFICATION_ID);
            return shown != null && app.getString(R.string.down_load_end).equals(String.valueOf(shadowOf(shown).getContentText())) ? true : null;
        });
        assertArrayEquals(audio, Files.readAllBytes(new File(app.getCacheDir(), "ToTalk_Recording/call-5.mp3").toPath()));
    }

    @Test
    public void aRecordingInTheMakingDoesNotOpenAndALongPressRemovesOne() {
        signIn("rec2");
        List<JSONObject> records = records("rec2");
        records.add(record("call-2", "N"));
        records.add(record("call-3", "Y"));
        ActivityController<MyRecordListActivity> list = Robolectric.buildActivity(MyRecordListActivity.class,
                new Intent(app, MyRecordListActivity.class)).setup();
        // Row 0 is call-2, which is not ready ("N"), so clicking it must start no player.
        row(list.get(), 0).performClick();
        idle();
        // lastStarted gives null when no such activity was started.
        assertNull(lastStarted(MyRecordActivity.class));

        // A long press on the ready recording opens a confirm dialog, and its positive button
        // removes the recording.
        row(list.get(), 1).performLongClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RecyclerView view = ((SwipeRecyclerView) list.get().findViewById(R.id.swipeRecyclerView)).getRecyclerView();
        // Waits for the adapter to drop to one item.
        until(() -> view.getAdapter().getItemCount() == 1 ? true : null);
        // The backend's list lost call-3 as well, so the removal reached the backend.
        assertEquals(1, records.size());
        assertEquals("call-2", records.get(0).getString("appCallId"));
        list.pause().stop().destroy();
    }

    @SuppressWarnings("unchecked")
    private List<JSONObject> records(String accountId) {
        // computeIfAbsent stores a new list on first use, so the test and the backend share one
        // list instance per account.
        return (List<JSONObject>) backend.store().table("records").computeIfAbsent(accountId, k -> new ArrayList<JSONObject>());
    }

    private static JSONObject record(String appCallId, String ready) {
        // Times are epoch milliseconds: the call started 61000 ms ago, ended now and expires
        // 86400000 ms (one day) later.
        long now = System.currentTimeMillis();
        JSONObject record = new JSONObject();
        record.put("appCallId", appCallId);
        record.put("calleeMobile", "15550100");
        record.put("callStartTime", now - 61_000);
        record.put("callEndTime", now);
        record.put("expireTime", now + 86_400_000L);
        // "Y" marks a ready recording and "N" one still being made, as the tests use them.
        record.put("isRecordExists", ready);
        return record;
    }

    private static View row(MyRecordListActivity activity, int position) {
        // Unwraps the RecyclerView held by the SwipeRecyclerView.
        return row(((SwipeRecyclerView) activity.findViewById(R.id.swipeRecyclerView)).getRecyclerView(), position);
    }

    /** The row at the position once the list, laid out on a phone-sized screen, shows it. */
    public static View row(RecyclerView list, int position) {
        // Each attempt measures and lays out again at 1080x1920, so holders for newly loaded items
        // get bound; a null result keeps until retrying.
        return until(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            return holder == null ? null : holder.itemView;
        });
    }
}
