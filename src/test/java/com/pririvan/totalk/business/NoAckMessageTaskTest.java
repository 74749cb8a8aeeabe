/*
 * Checks that bringing the app to the foreground fetches the account's held messages from the
 * backend's "noAckMsg" table and files each one by its type. SMS pushes go to the inbox,
 * missed-call pushes become SMS records, and system pushes become drafts from the team address. A
 * message with an empty id or an unknown type is not stored. The test and the backend share one
 * list, so a message added between two foreground starts is fetched on the second start along with
 * the earlier ones.
 */
package com.pririvan.totalk.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.pririvan.totalk.database.MessageStore;
import com.pririvan.totalk.testing.DeviceTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Offline catch-up: when the app comes to the foreground it fetches the messages the backend
 * still holds (/msg/v2/fetchNoAckMsg) and stores each kind once (NoAckMessageTask).
 */
public class NoAckMessageTaskTest extends DeviceTestBase {

    @Test
    public void heldMessagesAreStoredOnReturnToTheForeground() {
        signIn("held1");
        List<JSONObject> held = held("held1");
        // The first item of each row is the origin id that the store lookups below search by.
        held.add(message("h-sms", "goip_sms_push", "+15550100", "left a message"));
        held.add(message("h-missed", "missed_call_push", "+15550111", null));
        held.add(message("h-system", "system_msg_push", MessageStore.TOTALK_TEAM_ADDRESS, "maintenance tonight"));
        // An empty id is checked below never to reach the inbox.
        held.add(message("", "goip_sms_push", "+15550100", "no id"));
        // None of the stored kinds has this type, so its thread lookup below returns -1.
        held.add(message("h-odd", "weather_push", "+15550100", "sunny"));

        ActivityController<AppCompatActivity> screen = Robolectric.buildActivity(AppCompatActivity.class).setup();
        // Running two seconds of main-looper time lets the foreground fetch start before the store
        // is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        MessageStore store = MessageStore.getInstance(app);
        // The check maps false to null, which is how until is told to keep waiting.
        until(() -> store.hasInboxMsgByOriginId("h-sms") ? true : null);
        until(() -> store.hasDraftMsgByOriginId("h-system") ? true : null);
        assertTrue(store.hasSmsByOriginId("h-missed"));
        assertFalse(store.hasInboxMsgByOriginId(""));
        assertEquals(-1, store.getThreadIdByOriginId(MessageStore.TYPE_SMS_INBOX, "h-odd"));

        // Held messages come again until acknowledged; a second catch-up stores nothing twice.
        screen.pause().stop();
        // Added while stopped, so only the next foreground start can fetch it; the earlier
        // messages are still in the list and come back with it.
        held.add(message("h-later", "goip_sms_push", "+15550100", "call me back"));
        screen.start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        until(() -> store.hasInboxMsgByOriginId("h-later") ? true : null);
        // A second fetch of the earlier messages must not add new unread rows, so the count stays
        // at one.
        assertEquals(1, store.getUnreadMsgCount());
        screen.pause().stop().destroy();
    }

    private static JSONObject message(String id, String type, String from, String content) {
        JSONObject message = new JSONObject();
        message.put("id", id);
        message.put("type", type);
        message.put("from", from);
        message.put("content", content);
        message.put("time", System.currentTimeMillis());
        return message;
    }

    @SuppressWarnings("unchecked")
    private List<JSONObject> held(String accountId) {
        // Returns the backend's live list for the account, created empty on first use, so later
        // additions change what the fetch returns.
        return (List<JSONObject>) backend.store().table("noAckMsg").computeIfAbsent(accountId, k -> new ArrayList<JSONObject>());
    }
}
