package com.pririvan.totalk.database;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pririvan.totalk.testing.DeviceTestBase;
import com.pririvan.totalk.vo.CoversationListVO;
import com.pririvan.totalk.vo.MessageModel;

import org.junit.Test;

import java.util.List;

/**
 * SMS thread grouping in the local message store, as the threads list loads it: one thread per
 * address with the newest message as its snippet, all missed calls in one thread, the system
 * senders' threads not listed; deleting a thread's newest or only message updates or drops it.
 */
public class MessageStoreTest extends DeviceTestBase {

    @Test
    public void groupsMessagesIntoThreads() {
        signIn("threads1");
        MessageStore store = MessageStore.getInstance(app);
        long now = System.currentTimeMillis();
        store.insertInboxMsg("+15550100", "first", now - 3000, "a-1");
        store.insertInboxMsg("+15550100", "newest", now - 1000, "a-2");
        store.insertInboxMsg("+15550100", "late but older", now - 2000, "a-3");
        long outgoing = store.insertOutboxMsg("+15550200", "only one", "b-1");
        store.insertMissedCall("+15550300", now - 500, "m-1");
        store.insertMissedCall("+15550301", now - 400, "m-2");
        store.insertDraftMsg(MessageStore.TOTALK_TEAM_ADDRESS, "news", now, "s-1");

        List<CoversationListVO> threads = new ConversationsLoader(app).loadInBackground();
        assertEquals(3, threads.size());
        assertEquals("+15550200", threads.get(0).getAddress());
        assertEquals(MessageStore.MISSED_CALL_ADDRESS, threads.get(1).getAddress());
        assertEquals("+15550301", threads.get(1).getBody());
        assertEquals("newest", threads.get(2).getBody());

        // Deleting the newest message shows the next newest; deleting the only one drops the thread.
        int threadA = store.getThreadIdByOriginId(MessageStore.TYPE_SMS_INBOX, "a-2");
        long newest = -1;
        for (MessageModel message : new ComposeLoader(app, threadA, true).loadInBackground()) {
            if ("a-2".equals(message.getOriginId())) {
                newest = message.getId();
            }
        }
        store.deleteMsg(newest);
        store.deleteMsg(outgoing);
        threads = new ConversationsLoader(app).loadInBackground();
        assertEquals(2, threads.size());
        assertEquals("late but older", threads.get(1).getBody());
    }

    /** An install whose store was left at version 4 (no call log table yet) opens and logs calls. */
    @Test
    public void opensTheStoreOfAVersion4Install() {
        app.getDatabasePath("core.db").getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("core.db"), null);
        old.execSQL(DatabaseSchema.createMessageThreadsTableSql("calls4"));
        old.execSQL(DatabaseSchema.createMessageTableSql("calls4"));
        old.setVersion(4);
        old.close();

        signIn("calls4");
        MessageStore.getInstance(app).insertCallLog("+15550100", "", 1, 30);
        try (Cursor calls = MessageStore.getInstance(app).queryAllCallLogs()) {
            assertEquals(1, calls.getCount());
        }
    }
}
