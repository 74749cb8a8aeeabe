package com.pririvan.totalk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.pririvan.totalk.R;
import com.pririvan.totalk.push.MyFcmMessagingService;
import com.pririvan.totalk.ui.dial.CallTestBase;
import com.pririvan.totalk.ui.dial.InCallActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * A phone call to this user while the app is in the background: the call push starts the call
 * service, which readies the engine for the server's INVITE; the user answers from the
 * notification and hangs up on the in-call screen.
 */
public class IncomingCallTest extends CallTestBase {

    @Test
    public void pushedCallRingsInTheNotificationAndIsAnsweredFromIt() throws Exception {
        callSdk.callIn(ACCOUNT, "2025550188");
        JSONObject data = new JSONObject().put("id", "p1").put("time", System.currentTimeMillis())
                .put("caller", "2025550188").put("callerUserId", "").put("isAnonymous", "N");
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("msg", new JSONObject().put("type", "pstn_call_push").put("data", data).toString());
        Robolectric.buildService(MyFcmMessagingService.class, push).create().startCommand(0, 1);
        idle();

        Intent serviceIntent = shadowOf(app).getNextStartedService();
        assertNotNull("call state " + callState() + ", screen " + shadowOf(app).peekNextStartedActivity(), serviceIntent);
        assertEquals(InCallService.class.getName(), serviceIntent.getComponent().getClassName());
        assertEquals(0, serviceIntent.getIntExtra("type", -1));
        InCallService service = Robolectric.buildService(InCallService.class, serviceIntent).create()
                .startCommand(0, 1).get();
        waitUntil(() -> callState() == InCallActivity.STATE_INCOMING);
        assertTrue(callSdk.isRegistered(ACCOUNT));

        Notification ringing = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.call_incoming),
                shadowOf(app.getSystemService(android.app.NotificationManager.class))
                        .getNotification(InCallService.INCOMING_CALL_NOTIFICATION_ID)
                        .extras.getString(Notification.EXTRA_TITLE));
        ringing.actions[1].actionIntent.send();
        idle();

        InCallActivity call = start(InCallActivity.class, started(InCallActivity.class));
        waitUntil(() -> callState() == InCallActivity.STATE_RUNNING);
        press(call.findViewById(R.id.ccb_hangup));
        waitUntil(() -> callInfo() == null);
        assertTrue(callLog().toString(), callLog().contains("+2025550188/1"));
    }
}
