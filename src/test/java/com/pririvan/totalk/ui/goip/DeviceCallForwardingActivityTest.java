/*
 * Tests the call-forwarding screen of a signed-in account's GoIP device, which the test puts into
 * the backend's "goipDevice" table. Each condition has its own row. `forward` clicks a row, types
 * a number into the input dialog, confirms it, and runs queued work. The backend keeps each set
 * number in "callForward" under the account id and a condition index. Setting "always" should show
 * the other rows as off and disable them. Cancel-all should clear every stored number and
 * re-enable the rows.
 */
package com.pririvan.totalk.ui.goip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.pririvan.totalk.R;
import com.pririvan.totalk.testing.DeviceTestBase;
import com.pririvan.totalk.view.HorizontalView2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Call forwarding of the GoIP device's SIM (/account/callForward/execute): the four conditions are
 * read in turn, a number set for one shows on its row, "always" overrides the others, and cancel
 * all turns every condition off.
 */
public class DeviceCallForwardingActivityTest extends DeviceTestBase {

    @Test
    public void setsAndCancelsForwarding() {
        signIn("fwd1");
        JSONObject device = new JSONObject();
        device.put("sn", "FWD1-0000-0000-0000");
        device.put("deviceState", "OK");
        // The device is keyed by account id, and a state of "OK" lets the screen query its
        // forwarding at all.
        backend.store().table("goipDevice").put("fwd1", device);
        ActivityController<DeviceCallForwardingActivity> screen = Robolectric.buildActivity(
                DeviceCallForwardingActivity.class, new Intent(app, DeviceCallForwardingActivity.class)).setup();
        DeviceCallForwardingActivity activity = screen.get();
        String off = app.getString(R.string.off);
        HorizontalView2 always = activity.findViewById(R.id.always_forward_hv);
        HorizontalView2 busy = activity.findViewById(R.id.when_busy_hv);
        HorizontalView2 unreachable = activity.findViewById(R.id.when_unreachable_hv);
        // Waits for the "unreachable" row to be filled, and only then reads "always", so the
        // earlier reads are expected to be finished.
        until(() -> off.equals(text(unreachable)) ? true : null);
        assertEquals(off, text(always));

        forward(busy, "+15550123");
        until(() -> "+15550123".equals(text(busy)) ? true : null);
        // Keys are account id, a slash, and a condition index; busy is index 1.
        assertEquals("+15550123", backend.store().table("callForward").get("fwd1/1"));

        forward(always, "+15550999");
        until(() -> "+15550999".equals(text(always)) ? true : null);
        // With "always" set, the busy row shows off and cannot be edited.
        assertEquals(off, text(busy));
        assertFalse(busy.isEnabled());

        activity.findViewById(R.id.cancel_all_hv).performClick();
        until(() -> off.equals(text(always)) ? true : null);
        assertTrue(busy.isEnabled());
        // "always" is index 0; after cancel-all, neither it nor busy has a stored entry.
        assertNull(backend.store().table("callForward").get("fwd1/0"));
        assertNull(backend.store().table("callForward").get("fwd1/1"));
        screen.pause().stop().destroy();
    }

    private static void forward(HorizontalView2 row, String number) {
        row.performClick();
        // The row's click opens the input dialog, which is the latest one shown.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_et)).setText(number);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the request the confirmation queued, so the following waits observe its reply.
        idle();
    }

    private static String text(HorizontalView2 row) {
        return row.getContentTextLeft().getText().toString();
    }
}
