/*
 * Each test builds a push body with push() and, to watch for the acknowledgement, may first record
 * its data in the backend's noAckMsg table with hold(). deliver() starts MyFcmMessagingService
 * with that body and runs the main looper. The tests then poll the backend, the MessageStore and,
 * through notification(), the NotificationManager. To follow a notification, a test builds the
 * activity from the last intent saved in its contentIntent, waits for that screen's list to show
 * one row, then pauses, stops and destroys the controller.
 */
package com.pririvan.totalk.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.pririvan.totalk.R;
import com.pririvan.totalk.database.MessageStore;
import com.pririvan.totalk.testing.DeviceTestBase;
import com.pririvan.totalk.ui.message.ComposeActivity;
import com.pririvan.totalk.ui.message.MissedCallActivity;
import com.pririvan.totalk.ui.message.SystemMsgActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Push: a message delivered to MyFcmMessagingService as the platform delivers it is handled by
 * PushMessageHandler: acknowledged at the backend (/msg/msgAck), stored once in the local message
 * store and announced by a notification that opens its screen.
 */
public class MyFcmMessagingServiceTest extends DeviceTestBase {

    /**
     * The tests look notifications up by these ids, so a notification posted under any other id is
     * never found and notification() keeps waiting.
     */
    private static final int NOTIFY_ID_MESSAGE = 100082;
    private static final int NOTIFY_ID_MISSED_CALL = 100083;
    private static final int NOTIFY_ID_SYSTEM_MSG = 100084;

    @Test
    public void aGoipSmsPushIsAckedStoredAndOpensItsThread() {
        signIn("push1");
        JSONObject sms = push("goip_sms_push", "sms1");
        sms.getJSONObject("data").put("from", "+15550100");
        sms.getJSONObject("data").put("content", "parcel at the door");
        hold("push1", sms.getJSONObject("data"));

        deliver(sms);

        // The acknowledgement shows as the account's held list becoming empty; the list exists
        // because hold() created it.
        until(() -> held("push1").isEmpty() ? true : null);
        until(() -> MessageStore.getInstance(app).hasInboxMsgByOriginId("sms1") ? true : null);
        Notification shown = notification(NOTIFY_ID_MESSAGE);
        assertEquals("parcel at the door", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The pending intent may carry several saved intents; the last one is the screen that
        // opens on top, so that is the one checked and built.
        Intent[] taps = shadowOf(shown.contentIntent).getSavedIntents();
        Intent open = taps[taps.length - 1];
        assertEquals(ComposeActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<ComposeActivity> thread = Robolectric.buildActivity(ComposeActivity.class, open).setup();
        RecyclerView messages = thread.get().findViewById(R.id.recyclerView_message);
        // One row, the single delivered SMS, shows that the thread opened from the tap holds the
        // stored message.
        until(() -> messages.getAdapter().getItemCount() == 1 ? true : null);
        thread.pause().stop().destroy();
    }

    @Test
    public void pushRules() {
        // Signed out: neither acknowledged nor stored.
        signOut();
        JSONObject early = push("goip_sms_push", "sms-early");
        hold("nobody", early.getJSONObject("data"));
        // No account is signed in, so the data held under "nobody" is expected to stay
        // unacknowledged, which the test checks at its end.
        deliver(early);

        signIn("push2");
        // A missed call is stored in the missed-call thread and notified once, however often the
        // push arrives.
        JSONObject missed = push("missed_call_push", "missed-1");
        missed.getJSONObject("data").put("caller", "+15550111");
        deliver(missed);
        // Both deliveries carry the same id "missed-1"; an unread count of 1 shows the second
        // delivery added nothing.
        deliver(missed);
        until(() -> MessageStore.getInstance(app).hasSmsByOriginId("missed-1") ? true : null);
        assertEquals(app.getString(R.string.missed_call),
                notification(NOTIFY_ID_MISSED_CALL).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(1, MessageStore.getInstance(app).getUnreadMsgCount());

        // A push of an unknown type is acknowledged and otherwise ignored.
        JSONObject unknown = push("weather_push", "w-1");
        hold("push2", unknown.getJSONObject("data"));
        deliver(unknown);
        // The unknown type is only checked for its acknowledgement, seen as the held list
        // emptying.
        until(() -> held("push2").isEmpty() ? true : null);
        // The entry held for "nobody" is still there after later acknowledgements for push2, so
        // the push delivered while signed out was never acknowledged.
        assertEquals(1, held("nobody").size());
    }

    @Test
    public void missedCallAndSystemPushesOpenTheirScreens() {
        signIn("push3");
        JSONObject missed = push("missed_call_push", "missed-3");
        missed.getJSONObject("data").put("caller", "+15550112");
        // Nothing is held here; this test follows only the notification and the screen it opens.
        deliver(missed);
        Intent[] taps = shadowOf(notification(NOTIFY_ID_MISSED_CALL).contentIntent).getSavedIntents();
        ActivityController<MissedCallActivity> calls = Robolectric.buildActivity(MissedCallActivity.class,
                taps[taps.length - 1]).setup();
        RecyclerView callList = calls.get().findViewById(R.id.recyclerView);
        until(() -> callList.getAdapter().getItemCount() == 1 ? true : null);
        calls.pause().stop().destroy();

        JSONObject system = push("system_msg_push", "system-3");
        // The sender is the team address and both content fields are set; the notification's title
        // is expected to be the totalk_team string, not the address.
        system.getJSONObject("data").put("from", MessageStore.TOTALK_TEAM_ADDRESS);
        system.getJSONObject("data").put("content", "new rates from Monday");
        system.getJSONObject("data").put("contentZh", "new rates from Monday");
        deliver(system);
        Notification shown = notification(NOTIFY_ID_SYSTEM_MSG);
        assertEquals(app.getString(R.string.totalk_team), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        taps = shadowOf(shown.contentIntent).getSavedIntents();
        ActivityController<SystemMsgActivity> news = Robolectric.buildActivity(SystemMsgActivity.class,
                taps[taps.length - 1]).setup();
        RecyclerView newsList = news.get().findViewById(R.id.recyclerView_message);
        until(() -> newsList.getAdapter().getItemCount() == 1 ? true : null);
        news.pause().stop().destroy();
    }

    /**
     * Builds {"type": type, "data": {"id": id, "time": now}}. Callers add fields through
     * getJSONObject("data"), which returns the nested object itself, so their edits end up in the
     * delivered body.
     */
    private static JSONObject push(String type, String id) {
        JSONObject data = new JSONObject();
        data.put("id", id);
        data.put("time", System.currentTimeMillis());
        JSONObject body = new JSONObject();
        body.put("type", type);
        body.put("data", data);
        return body;
    }

    private void deliver(JSONObject push) {
        // The intent is shaped like a platform delivery: the MESSAGING_EVENT action, a "from"
        // extra and the whole body as JSON text under "msg". startCommand runs with flags 0 and
        // start id 1, and idle() then runs what the service posted to the main looper. Work may
        // still finish later, which is why callers poll.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setClass(app, MyFcmMessagingService.class);
        intent.putExtra("from", "totalk-push");
        intent.putExtra("msg", push.toJSONString());
        Robolectric.buildService(MyFcmMessagingService.class, intent).create().startCommand(0, 1);
        idle();
    }

    /**
     * computeIfAbsent creates the account's list on first use, so repeated holds for one account
     * append to the same list.
     */
    @SuppressWarnings("unchecked")
    private void hold(String accountId, JSONObject message) {
        ((List<JSONObject>) backend.store().table("noAckMsg")
                .computeIfAbsent(accountId, k -> new ArrayList<JSONObject>())).add(message);
    }

    /**
     * Returns null for an account that never had anything held, so callers use it only for
     * accounts passed to hold().
     */
    @SuppressWarnings("unchecked")
    private List<JSONObject> held(String accountId) {
        return (List<JSONObject>) backend.store().table("noAckMsg").get(accountId);
    }

    /**
     * until() retries while getNotification returns null, so a missing notification makes the test
     * wait rather than return null.
     */
    private Notification notification(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return until(() -> shadowOf(manager).getNotification(id));
    }
}
