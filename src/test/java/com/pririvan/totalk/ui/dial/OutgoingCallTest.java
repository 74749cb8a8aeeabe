package com.pririvan.totalk.ui.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.pririvan.totalk.R;
import com.pririvan.totalk.ui.main.MainActivity;

import org.junit.Test;

/** A phone call dialled on the main screen's dialpad, from the in-call screen to the call-end screen. */
public class OutgoingCallTest extends CallTestBase {

    private static final int[] KEYS = {R.id.dial_num_0, R.id.dial_num_1, R.id.dial_num_2, R.id.dial_num_3,
            R.id.dial_num_4, R.id.dial_num_5, R.id.dial_num_6, R.id.dial_num_7, R.id.dial_num_8, R.id.dial_num_9};

    @Test
    public void phoneCallFromTheDialpadConnectsHangsUpAndIsLogged() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        main.findViewById(R.id.fab_dial).performClick();
        idle();
        for (char digit : "2025550143".toCharArray()) {
            main.findViewById(KEYS[digit - '0']).performClick();
        }
        main.findViewById(R.id.fab_call).performClick();
        idle();

        InCallActivity call = start(InCallActivity.class, started(InCallActivity.class));
        assertEquals("2025550143", ((TextView) call.findViewById(R.id.text_display_name)).getText().toString());
        waitUntil(() -> callState() == InCallActivity.STATE_RUNNING);
        assertTrue(backend.store().table("callAuth").size() > 0);
        assertTrue(callSdk.invites().contains("2025550143"));

        call.findViewById(R.id.ccb_hangup).performClick();
        Intent end = started(CallEndActivity.class);
        waitUntil(call::isFinishing);
        assertEquals("2025550143", end.getStringExtra(CallEndActivity.KEY_MOBILE_NO));
        assertTrue(end.getBooleanExtra(CallEndActivity.KEY_CALL_IS_HANGUP, false));
        assertTrue(callLog().contains("2025550143/2"));

        CallEndActivity endScreen = start(CallEndActivity.class, end);
        assertEquals(call.getString(R.string.call_ended),
                ((TextView) endScreen.findViewById(R.id.call_status_title)).getText().toString());
    }
}
