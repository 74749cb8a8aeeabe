/*
 * Stores messages, missed calls and call logs in SQLite tables whose names end in the current
 * account id, so each query reads whichever account AppConfig reports at call time. Messages are
 * grouped by address into a thread table that keeps each address's latest snippet, date and read
 * flag. Inserts and deletes change both tables inside one transaction so they stay in step. One
 * instance shares a single writable database handle, which is reopened lazily whenever it is found
 * closed.
 */
package com.pririvan.totalk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.pririvan.totalk.App;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.util.Logger;

public class MessageDatabase {
    // <<<<<<<<<<< msg type
    public static final int TYPE_INBOX = 0;
    /**
     * The TYPE_ values are stored in the msg_type column and are what the existence checks and
     * missed-call query filter on.
     */
    public static final int TYPE_SENT = 1;
    public static final int TYPE_MISSED = 2;

    public static final int TYPE_FAILED = 3;

    // <<<<<<<<<<< msg address
    public static final String ADDRESS_MISSED_CALL = "totalk.address.missed_call";
    public static final String ADDRESS_TOTALK_TEAM = "totalk.address.totalk_team";
    public static final String ADDRESS_DHN_TEAM = "totalk.address.dhn_team";

    /**
     * Written as the thread read flag by every insert except insertOutgoingMsg, and matched by
     * getUnreadCount; markThreadAsRead sets the flag to 0 instead.
     */
    public static final int STATUS_READ = 1;

    /**
     * Lower bound for deleteAllMsg: "_id > 0" matches every row with a positive id.
     */
    private static final int DEFAULT_ID = 0;

    private static MessageDatabase sInstance;
    /**
     * Static and shared by every caller; getDatabase replaces it when it has been closed.
     */
    private static SQLiteDatabase database;
    /**
     * The application context is kept rather than the caller's context, so the singleton does not
     * hold on to a short-lived one.
     */
    private static Context appContext;

    private MessageDatabase(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Only the context from the first call is used; later contexts are ignored.
     */
    public synchronized static MessageDatabase getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MessageDatabase(context);
        }
        return sInstance;
    }

    private SQLiteDatabase getDatabase() throws RuntimeException {
        // The handle is reopened if something else closed it. getWritableDatabase can throw, and
        // callers that catch Exception turn that into their failure value.
        if (database == null || !database.isOpen()) {
            database = DatabaseManager.getDatabaseHelper(appContext)
                    .getWritableDatabase();
        }
        return database;
    }

    private String getThreadsTableName() {
        // Account id "42", for example, gives "msg_threads_42", so switching accounts switches
        // tables with no other change.
        return String.format("msg_threads_%1$s", AppConfig.getInstance().getAccountId());
    }

    private String getMsgTableName() {
        return String.format("msg_%1$s", AppConfig.getInstance().getAccountId());
    }

    public boolean isReceivedMsgExist(String iMsgId) {
        return isMsgExist(TYPE_INBOX, iMsgId);
    }

    public boolean isSentMsgExist(String iMsgId) {
        return isMsgExist(TYPE_SENT, iMsgId);
    }

    public boolean isMissedMsgExist(String iMsgId) {
        return isMsgExist(TYPE_MISSED, iMsgId);
    }

    /**
     * A match needs both the type and the origin id, so the same origin id stored under another
     * type does not count. Any query error is logged and reported as false.
     */
    private boolean isMsgExist(int type, String iMsgId) {
        if (TextUtils.isEmpty(iMsgId)) return false;

        Cursor cursor = null;
        try {
            cursor = getDatabase().query(getMsgTableName(), null,
                    "msg_type=? and origin_id=?", new String[]{String.valueOf(type), iMsgId}, null, null,
                    null);
            return (cursor.getCount() > 0);
        } catch (Exception e) {
            Logger.error("isMsgExist error", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Returns -1 for an empty id, for no matching row, or for a query error; when several rows
     * match, the first row's thread_id is used.
     */
    public int getThreadId(int type, String iMsgId) {
        if (TextUtils.isEmpty(iMsgId)) return -1;

        Cursor cursor = null;
        try {
            cursor = getDatabase().query(getMsgTableName(), null,
                    "msg_type=? and origin_id=?", new String[]{String.valueOf(type), iMsgId}, null, null,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex("thread_id"));
            }
        } catch (Exception e) {
            Logger.error("isMsgExist error", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return -1;
    }

    public boolean insertReceivedMsg(String address, String body, long date, String iMsgId) {
        return insertMsgWithThread(TYPE_INBOX, address, body, date, STATUS_READ, iMsgId, 0) > 0;
    }

    public boolean insertSentMsg(String address, String body, long date, String iMsgId) {
        return insertMsgWithThread(TYPE_SENT, address, body, date, STATUS_READ, iMsgId, 0) > 0;
    }

    /**
     * Unlike insertSentMsg, this passes 0 as the read flag and returns the new row id, or -1 on
     * failure.
     */
    public long insertOutgoingMsg(String address, String body, String iMsgId) {
        return insertMsgWithThread(TYPE_SENT, address, body, System.currentTimeMillis(), 0, iMsgId, 0);
    }

    /**
     * Every missed call shares the single thread addressed ADDRESS_MISSED_CALL, and the caller's
     * number is stored as the message body.
     */
    public boolean insertMissedCall(String iAddress, long date, String iMsgId) {
        return insertMsgWithThread(TYPE_MISSED, ADDRESS_MISSED_CALL, iAddress, date, STATUS_READ, iMsgId, 0) > 0;
    }

    /**
     * Finds or creates the thread for the address, then inserts the message under it. Both steps
     * run in one transaction, and it commits only when a thread id was obtained. Returns the new
     * message row id, or -1.
     */
    private long insertMsgWithThread(int type, String address, String body, long date, int read,
                                     String iMsgId, int status) {
        long ret = -1;
        SQLiteDatabase db = getDatabase();
        Cursor cursor = null;

        try {
            db.beginTransaction();

            // getDatabase returns the same handle as db, so this lookup runs inside the open
            // transaction.
            cursor = getDatabase().query(getThreadsTableName(), null, "address=?",
                    new String[]{address}, null, null, null);

            long threadId;
            if (cursor.moveToFirst()) {
                threadId = cursor.getLong(cursor.getColumnIndex("_id"));
                long check = cursor.getLong(cursor.getColumnIndex("date"));
                // An older message arriving late must not replace a newer snippet. For example,
                // with a stored date of 2000 and an incoming date of 1500, the thread row is left
                // as is, but the message is still inserted below.
                if (date >= check) {
                    ContentValues values = new ContentValues(4);
                    values.put("address", address);
                    values.put("snippet", body);
                    values.put("date", date);
                    values.put("read", read);
                    int result = db.update(getThreadsTableName(), values, "_id=?", new String[]{String.valueOf(threadId)});
                    Logger.debug("===> update msg_thread, threadId=" + threadId + ", result=" + result);
                } else {
                    Logger.debug("===> update msg_thread,本地时间大于收到时间");
                }
            } else {
                ContentValues values = new ContentValues(4);
                values.put("address", address);
                values.put("snippet", body);
                values.put("date", date);
                values.put("read", read);
                // insert returns -1 on failure, which the threadId > 0 check below turns into a
                // rollback.
                threadId = db.insert(getThreadsTableName(), null, values);

                Logger.debug("===> insert msg_thread, threadId=" + threadId);
            }

            if (threadId > 0) {
                ContentValues values = new ContentValues();
                values.put("thread_id", threadId);
                values.put("address", address);
                values.put("date", date);
                values.put("msg_type", type);
                values.put("body", body);
                values.put("origin_id", iMsgId);
                values.put("status", status);
                long msgRet = db.insert(getMsgTableName(), null, values);
                Logger.debug("===> insert msg, msgRet=" + msgRet);
                ret = msgRet;
                // Only this call makes endTransaction commit; on any other path, including an
                // exception, the thread change is rolled back.
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            Logger.error("insertMsg error", e);
        } finally {
            db.endTransaction();
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Matches on _id, so the result is the number of rows updated, 0 or 1.
     */
    public int updateMsgStatus(long msgId, int status) throws SQLiteException {
        String whereClause = "_id=?";
        String[] whereArgs = new String[]{String.valueOf(msgId)};
        ContentValues values = new ContentValues(1);
        values.put("status", status);
        return getDatabase().update(getMsgTableName(), values, whereClause, whereArgs);
    }

    /**
     * Newest thread first. A query error gives null instead of an exception, and the caller owns
     * and must close a returned cursor.
     */
    Cursor queryAllThreads() throws SQLiteException {
        Cursor cursor = null;
        try {
            cursor = getDatabase().query(getThreadsTableName(), null, null,
                    null, null, null, "date DESC");
        } catch (Exception e) {
            Logger.error("queryAllThreads ==> " + e);
        }
        return cursor;
    }

    /**
     * The caller owns the returned cursor; asc picks oldest-first or newest-first by date.
     */
    Cursor queryMsgsByThread(long threadId, boolean asc) throws SQLiteException {
        return getDatabase().query(getMsgTableName(), null, "thread_id=?",
                new String[]{String.valueOf(threadId)}, null, null, "date" + (asc ? " ASC" : " DESC"));
    }

    /**
     * Missed calls are selected by msg_type across all threads, newest first.
     */
    Cursor queryMissedCalls() throws SQLiteException {
        return getDatabase().query(getMsgTableName(), null, "msg_type=?",
                new String[]{String.valueOf(TYPE_MISSED)}, null, null, "date DESC");
    }

    /**
     * Counts threads, not messages, whose read flag equals STATUS_READ. A thread drops out once
     * markThreadAsRead sets its flag to 0. Errors give 0.
     */
    public int getUnreadCount() throws SQLiteException {
        int unreadCount = 0;
        Cursor cursor = null;
        try {
            cursor = getDatabase().query(getThreadsTableName(), null, "read=?",
                    new String[]{String.valueOf(STATUS_READ)}, null, null, null);
            unreadCount = cursor.getCount();
            Logger.debug("--------->>> get msg unread Count:" + unreadCount);
        } catch (Exception e) {
            Logger.error("get msg unread count error", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return unreadCount;
    }

    /**
     * Both tables are cleared in one transaction, so either both are emptied or neither is.
     */
    public void deleteAllMsg() {
        SQLiteDatabase db = getDatabase();
        try {
            db.beginTransaction();
            int result = db.delete(getMsgTableName(), "_id>?", new String[]{String.valueOf(DEFAULT_ID)});
            Logger.debug("deleteAllMsg, delete msg result: " + result);
            result = db.delete(getThreadsTableName(), "_id>?", new String[]{String.valueOf(DEFAULT_ID)});
            Logger.debug("deleteAllMsg, delete msg_thread result: " + result);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.error("deleteAllMsg error", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * When called from deleteMsg, this transaction nests inside the one deleteMsg opened, so its
     * deletes commit only when the outer one does.
     */
    public void deleteMsgThread(long threadId) {
        SQLiteDatabase db = getDatabase();
        try {
            db.beginTransaction();
            int result = db.delete(getMsgTableName(), "thread_id=?",
                    new String[]{String.valueOf(threadId)});
            Logger.debug("deleteMsgThread, delete msg in thread:" + threadId +
                    ", result: " + result);

            result = db.delete(getThreadsTableName(), "_id=?", new String[]{String.valueOf(threadId)});
            Logger.debug("deleteMsgThread, delete thread:" + threadId + ", result: " + result);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.error("deleteAllMsg error", e);
        } finally {
            db.endTransaction();
        }
    }

    public void markThreadAsRead(int threadId) throws SQLiteException {
        ContentValues values = new ContentValues(1);
        values.put("read", 0);
        String[] whereArgs = new String[]{String.valueOf(threadId)};
        String whereClause = "_id=?";

        int readResult = getDatabase().update(getThreadsTableName(), values, whereClause, whereArgs);
        Logger.debug("=====>> updateSmsRead result=" + readResult);
    }

    /**
     * Deletes one message and keeps its thread consistent: the whole thread is removed when this
     * was its only message, and the snippet and date are refreshed when this was the newest
     * message.
     */
    public void deleteMsg(long msgId) {
        SQLiteDatabase db = getDatabase();
        try {
            db.beginTransaction();

            long threadId = -1;
            Cursor tCursor = getDatabase().query(getMsgTableName(), null, "_id=?",
                    new String[]{String.valueOf(msgId)}, null, null, null);
            // If the message is not found, threadId stays -1, and the threadId > 0 check below
            // skips any thread change.
            if (tCursor.moveToFirst()) {
                threadId = tCursor.getLong(tCursor.getColumnIndex("thread_id"));
            }
            tCursor.close();

            boolean lastNode = false, lastItem = false;
            // These counts are taken before the delete. For example, with messages A at date 300
            // and B at date 200, deleting A gives a count of 2 and A first, so lastNode is false,
            // lastItem is true, and updateThread later copies B's body and date 200 to the thread.
            tCursor = getDatabase().query(getMsgTableName(), null, "thread_id=?",
                    new String[]{String.valueOf(threadId)}, null, null, "date DESC");

            if (tCursor.getCount() == 1) {
                lastNode = true;
            }

            if (tCursor.moveToFirst()) {
                long lastId = tCursor.getLong(tCursor.getColumnIndex("_id"));
                lastItem = (msgId == lastId);
            }
            tCursor.close();

            int result = db.delete(getMsgTableName(), "_id=?", new String[]{String.valueOf(msgId)});
            Logger.debug("deleteMsg, delete msg result: " + result);

            // result > 0 ensures the thread is changed only when a row was actually deleted.
            if (threadId > 0 && result > 0) {
                if (lastNode) {
                    deleteMsgThread(threadId);
                } else {
                    if (lastItem) {
                        updateThread(threadId);
                    }
                }
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.error("deleteAllMsg error", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Copies the body and date of the newest remaining message into the thread row and leaves the
     * read flag alone. Nothing changes when no messages remain.
     */
    private void updateThread(long threadId) {
        Cursor tCursor = null;
        try {
            tCursor = queryMsgsByThread(threadId, false);
            if (tCursor.moveToFirst()) {
                String whereClause = "_id=?";
                String[] whereArgs = new String[]{String.valueOf(threadId)};
                ContentValues values = new ContentValues(2);
                values.put("snippet", tCursor.getString(tCursor.getColumnIndex("body")));
                values.put("date", tCursor.getLong(tCursor.getColumnIndex("date")));

                int result = getDatabase().update(getThreadsTableName(), values, whereClause, whereArgs);
                Logger.debug("=====>> updateSmsRead msgThread result=" + result);
            }
        } catch (Exception e) {
            Logger.error("updateThread error", e);
        } finally {
            if (tCursor != null && !tCursor.isClosed()) {
                tCursor.close();
            }
        }
    }

    /**
     * Grouped by number so each number yields one row, ordered by the "data" column, which
     * insertCallLog fills with the insert time. A query error gives null.
     */
    Cursor queryAllCallLogs() {
        Cursor cursor = null;
        try {
            String tableName = String.format("call_log_%1$s", AppConfig.getInstance().getAccountId());
            cursor = getDatabase().query(tableName, null, null,
                    null, "number", null, "data DESC");
        } catch (Exception e) {
            Logger.error("queryAllCallLog ==> " + e);
        }
        return cursor;
    }

    Cursor queryCallLogsByNumber(String number) throws SQLiteException {
        String tableName = String.format("call_log_%1$s", AppConfig.getInstance().getAccountId());
        String sql = "SELECT * FROM " + tableName + " where number like ? order by data desc;";
        // The leading "%" makes this a suffix match on number; errors are thrown to the caller,
        // not caught.
        return getDatabase().rawQuery(sql, new String[]{"%" + number});
    }

    /**
     * An empty number returns -1 without touching the database. Otherwise the row is stamped with
     * the current time in ms in its "data" column.
     */
    public long insertCallLog(String number, String goipID, int type, int duration) {
        long ret = -1;
        if (TextUtils.isEmpty(number)) {
            return ret;
        }

        SQLiteDatabase db = getDatabase();
        try {
            db.beginTransaction();
            ContentValues values = new ContentValues(4);
            values.put("number", number);
            values.put("duration", duration);
            values.put("type", type);
            values.put("data", System.currentTimeMillis());
            values.put("goip_id", goipID);
            long rowId = db.insert(String.format("call_log_%1$s",
                    AppConfig.getInstance().getAccountId()), null, values);
            Logger.debug("===> insert call_log, threadId=" + rowId);
            // The transaction commits only for a positive row id; otherwise it is rolled back and
            // -1 is returned.
            if (rowId > 0) {
                ret = rowId;
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            Logger.error("insertCallLog error", e);
        } finally {
            db.endTransaction();
        }
        return ret;
    }

}
