/*
 * Checks the missed-call thread screen. The test stores one missed call, opens MissedCallActivity
 * on its thread id and taps its row to call back. It then long-presses the same row to enter
 * selection, deletes through the toolbar menu and its confirmation dialog, and checks both the
 * store and the screen's finishing state.
 */
package com.pririvan.totalk.ui.message;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.pririvan.totalk.R;
import com.pririvan.totalk.database.MessageStore;
import com.pririvan.totalk.testing.DeviceTestBase;
import com.pririvan.totalk.ui.dial.InCallActivity;
import com.pririvan.totalk.ui.me.MyRecordListActivityTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The missed-call thread: a tap on a missed call calls the number back; a long press picks one
 * to delete, and deleting the last closes the screen.
 */
public class MissedCallActivityTest extends DeviceTestBase {

    @Test
    public void callsBackAndDeletesMissedCalls() {
        signIn("missed1");
        // The microphone permission is granted before any tap, so the call-back path runs with it
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MessageStore store = MessageStore.getInstance(app);
        store.insertMissedCall("+15550100113", System.currentTimeMillis() - 60_000, "missed-a");
        // The thread id of the stored missed call is found by its origin id and handed to the
        // screen as KEY_THREAD_ID.
        int thread = store.getThreadIdByOriginId(MessageStore.TYPE_SMS_DRAFT, "missed-a");
        ActivityController<MissedCallActivity> screen = Robolectric.buildActivity(MissedCallActivity.class,
                new Intent(app, MissedCallActivity.class).putExtra(MissedCallActivity.KEY_THREAD_ID, thread)).setup();
        RecyclerView list = screen.get().findViewById(R.id.recyclerView);

        // MyRecordListActivityTest.row is reused to get the bound row view at position 0 of the
        // list.
        MyRecordListActivityTest.row(list, 0).findViewById(R.id.container).performClick();
        assertNotNull(lastStarted(InCallActivity.class));

        // The long press selects the row, and the assertion that follows expects the delete item
        // to become visible in the toolbar menu.
        MyRecordListActivityTest.row(list, 0).findViewById(R.id.container).performLongClick();
        Toolbar toolbar = screen.get().findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.delete).isVisible());
        shadowOf(screen.get()).clickMenuItem(R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pending main-looper work runs here, so the deletion and the finish call have taken
        // effect before the checks.
        idle();
        assertFalse(store.hasSmsByOriginId("missed-a"));
        // Deleting the only missed call leaves the thread empty, so the screen closes itself.
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
    }
}
