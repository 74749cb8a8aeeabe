/*
 * Drives a room call with CallTestBase's helpers. The starter only launches the screen, which the
 * test then builds from the recorded intent. It waits until the engine reports a running call and
 * checks that the calling server received an invite to the room number.
 */
package com.pririvan.totalk.ui.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.pririvan.totalk.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The group "chat room" call as the chat room screen starts it: the room's number is dialled,
 * connects, and the owner leaves it from the end sheet.
 */
public class ChatRoomCallTest extends CallTestBase {

    @Test
    public void ownerDialsTheRoomAndLeavesIt() throws Exception {
        ChatRoomInCallActivity.startInCallActivity(app, "tk100001", "1000", "caller", 2, false);
        ChatRoomInCallActivity room = start(ChatRoomInCallActivity.class, started(ChatRoomInCallActivity.class));
        assertEquals(View.VISIBLE, room.findViewById(R.id.ctv_record).getVisibility());
        waitUntil(() -> callState() == InCallActivity.STATE_RUNNING);
        assertTrue(callSdk.invites().contains("1000"));
        assertEquals(View.VISIBLE, room.findViewById(R.id.calling_minimize_rv).getVisibility());

        // On a room call, hang-up opens the leave sheet rather than ending the call at once.
        press(room.findViewById(R.id.ccb_hangup));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(R.id.leave_tv).performClick();
        waitUntil(room::isFinishing);
        // Finishing the screen and clearing the shared call info are waited for separately.
        waitUntil(() -> callInfo() == null);
        assertEquals(room.getString(R.string.call_ended), ((TextView) room.findViewById(R.id.text_state)).getText().toString());
        assertNull(callInfo());
    }
}
