package com.pririvan.totalk.ui.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pririvan.totalk.R;

import org.junit.Test;

/**
 * A phone call placed from a number's detail screen (as the call log opens it): the in-call
 * screen dials it, it connects, is hung up and ends on the call-end screen; the call log keeps it.
 */
public class OutgoingCallTest extends CallTestBase {

    @Test
    public void phoneCallConnectsHangsUpAndIsLogged() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ContactDetailActivity.start(app, "2025550143");
        ContactDetailActivity detail = start(ContactDetailActivity.class, started(ContactDetailActivity.class));
        ViewGroup phones = detail.findViewById(R.id.layout_phone);
        waitUntil(() -> phones.getChildCount() == 1);
        phones.getChildAt(0).performClick();

        InCallActivity call = start(InCallActivity.class, started(InCallActivity.class));
        assertEquals("2025550143", ((TextView) call.findViewById(R.id.text_display_name)).getText().toString());
        waitUntil(() -> callState() == InCallActivity.STATE_RUNNING);
        assertTrue(backend.store().table("callAuth").size() > 0);
        assertTrue(callSdk.invites().contains("2025550143"));

        press(call.findViewById(R.id.ccb_hangup));
        Intent end = started(CallEndActivity.class);
        waitUntil(call::isFinishing);
        assertEquals("2025550143", end.getStringExtra(CallEndActivity.KEY_MOBILE_NO));
        assertTrue(end.getBooleanExtra(CallEndActivity.KEY_CALL_IS_HANGUP, false));
        assertTrue(callLog().toString(), callLog().contains("2025550143/2"));

        CallEndActivity endScreen = start(CallEndActivity.class, end);
        assertEquals("2025550143", ((TextView) endScreen.findViewById(R.id.call_end_mobile_tv)).getText().toString());
    }
}
