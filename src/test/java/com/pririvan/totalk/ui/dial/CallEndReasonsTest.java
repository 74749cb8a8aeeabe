package com.pririvan.totalk.ui.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.pririvan.totalk.R;
import com.pririvan.totalk.util.CallManager;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Why an outgoing phone call ended, as the call-end screen tells it: the callee's SIP refusal
 * mapped to its message, and the backend's refusal for lack of balance with its code (none when a
 * call to an app user was hung up before the refusal came).
 */
public class CallEndReasonsTest extends CallTestBase {

    private CallEndActivity callEndsWith(String number, boolean confirm) throws Exception {
        CallManager.getInstance().startCall(app, number);
        InCallActivity call = start(InCallActivity.class, started(InCallActivity.class));
        if (confirm) {
            OutgoingCallTest.confirmPreCall(call);
        }
        Intent end = started(CallEndActivity.class);
        waitUntil(() -> callInfo() == null);
        assertEquals(number, end.getStringExtra(CallEndActivity.KEY_MOBILE_NO));
        assertFalse(end.getBooleanExtra(CallEndActivity.KEY_CALL_IS_HANGUP, true));
        return start(CallEndActivity.class, end);
    }

    private static String title(CallEndActivity end) {
        return ((TextView) end.findViewById(R.id.call_status_title)).getText().toString();
    }

    @Test
    public void refusedCallsShowTheirReason() throws Exception {
        String[][] cases = {{"Busy here", "call_error_busy_here"}, {"Call declined", "call_error_reject"},
                {"Not Found", "call_error_sip_not_found"}, {"Something else", "call_error_default"}};
        int n = 0;
        for (String[] c : cases) {
            String number = "202555030" + n++;
            callSdk.refuse(number, c[0]);
            CallEndActivity end = callEndsWith(number, true);
            int message = app.getResources().getIdentifier(c[1], "string", app.getPackageName());
            assertEquals(c[0], app.getString(message), title(end));
        }
        assertEquals(4, callLog().stream().filter(row -> row.startsWith("202555030") && row.endsWith("/2")).count());
    }

    @Test
    public void backendRefusalForBalanceOffersFreePoints() throws Exception {
        backend.store().account(ACCOUNT).put("balance", 0);
        // The pre-call check goes on by itself when the balance is short.
        CallEndActivity end = callEndsWith("2025550310", false);
        assertEquals("Insufficient balance", title(end));
        assertEquals(View.VISIBLE, end.findViewById(R.id.scratch_card_img).getVisibility());
    }

    @Test
    public void aRefusalThatComesAfterHangUpOpensNoEndScreen() throws Exception {
        backend.store().account(ACCOUNT).put("balance", 0);
        int served = backend.store().served().size();
        CallManager.getInstance().startImOutgoingCall(app, "TK100002", "peer", "");
        // hung up before the backend's answer to the call auth is taken (the main looper has not
        // run since it was sent)
        InCallActivity call = Robolectric.buildActivity(InCallActivity.class, started(InCallActivity.class)).create().start().resume().get();
        press(call.findViewById(R.id.ccb_hangup));
        waitUntil(() -> backend.store().served().subList(served, backend.store().served().size()).contains("/account/callAuth"));
        long landed = System.currentTimeMillis() + 1000;
        waitUntil(() -> System.currentTimeMillis() > landed);
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            assertFalse(next.toString(), CallEndActivity.class.getName().equals(next.getComponent().getClassName()));
        }
    }
}
