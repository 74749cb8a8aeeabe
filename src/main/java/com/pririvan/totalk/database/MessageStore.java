/*
 * Stores one account's messages, conversation threads and call log in SQLite tables whose names
 * end with the current account id. It offers inserts, deletes, lookups and cursors over these
 * tables. Every message insert goes through insertMsgInternal, which first creates or refreshes
 * the thread row for the message's address and then writes the message row with that thread id,
 * all in one transaction. Deletes keep the two tables in step: removing a thread's only message
 * removes the thread, and removing its newest message recomputes the snippet. Nearly every method
 * first checks that an account is available and otherwise returns an empty result, and all of them
 * share one lazily opened static database handle.
 */
package com.pririvan.totalk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.util.AppLogger;

public class MessageStore {
    /**
     * Fixed address strings. deleteAllMsg skips rows that carry any of the three ad addresses, and
     * insertMissedCall files every missed call under MISSED_CALL_ADDRESS.
     */
    public static final String TOTALK_TEAM_ADDRESS = "totalk.address.totalk_team";
    public static final String DHN_TEAM_ADDRESS = "totalk.address.dhn_team";
    public static final String AD_REWARD_ADDRESS = "totalk.address.ad_reward";
    public static final String AD_NATIVE_ADDRESS = "totalk.address.ad_native";
    public static final String AD_INTERSTITIAL_ADDRESS = "totalk.address.ad_interstitial";

    public static final String MISSED_CALL_ADDRESS = "totalk.address.missed_call";
    public static final String DCT_ASSISTANT_ADDRESS = "totalk.address.dct_assistant";

    /**
     * Value written to the thread read column for new inbox messages and missed calls.
     * getUnreadThreadCount counts threads that hold this value, while markThreadRead and
     * markAddressRead reset it to 0.
     */
    public static final int TYPE_READ = 1;

    /**
     * Values stored in the msg_type column. insertMissedCall writes TYPE_SMS_DRAFT, insertDraftMsg
     * writes TYPE_OTHER and insertSystemMsg writes TYPE_SYSTEM, so lookups by type follow these
     * pairings rather than the names.
     */
    public static final int TYPE_SMS_INBOX = 0;
    public static final int TYPE_SMS_OUTBOX = 1;
    public static final int TYPE_SMS_DRAFT = 2;
    public static final int TYPE_OTHER = 3;
    public static final int TYPE_SYSTEM = 5;
    private static final int DEFAULT_TYPE = TYPE_SMS_INBOX;

    /**
     * Static, so the context and the database handle outlive any one call. The constructor stores
     * the application context, not the context it was given.
     */
    private static Context appContext;
    private static MessageStore instance;

    /**
     * Cached handle shared by all methods. getDatabase reopens it when it is null or has been
     * closed.
     */
    private static SQLiteDatabase database;

    private MessageStore(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Table names carry the account id, so each account has its own msg_, msg_threads_ and
     * call_log_ tables; with account id 42 this yields msg_42 and msg_threads_42. The id is read
     * on every call, so switching accounts redirects all later queries.
     */
    private String getMsgTableName() {
        return String.format("msg_%1$s", AppConfig.getInstance().getAccountId());
    }

    private String getMsgThreadTableName() {
        return String.format("msg_threads_%1$s", AppConfig.getInstance().getAccountId());
    }

    /**
     * Opens through DatabaseManager's helper only when needed. getWritableDatabase may throw, and
     * that exception reaches any caller that does not catch it.
     */
    private SQLiteDatabase getDatabase() throws RuntimeException {
        if (database == null || !database.isOpen()) {
            database = DatabaseManager.getDatabaseHelper(appContext).getWritableDatabase();
        }
        return database;
    }

    /**
     * Returns the new message row id, or -1 when no account is available, the thread row could not
     * be found or created, or an exception occurred. Being synchronized, concurrent inserts
     * through this instance run one at a time, so two inserts for a new address do not both create
     * a thread. isRead goes only to the thread row, and the status column is always written as 0.
     */
    private synchronized long insertMsgInternal(int type, String address, String body, long date, int isRead, String originId, int status) {
        if (!AppConfig.getInstance().isAccountAvailable()) {
            return -1;
        }

        SQLiteDatabase sqLiteDatabase = getDatabase();
        long result = -1;
        Cursor threadCursor = null;
        try {
            // The thread upsert and the message insert share this transaction. It is marked
            // successful only once a positive thread id exists, so a failed thread insert leaves
            // nothing behind.
            sqLiteDatabase.beginTransaction();

            String selection = "address=?";
            String[] selectionArgs = {address};
            // Threads are keyed by address alone, and the first matching row is used.
            threadCursor = getDatabase().query(getMsgThreadTableName(), null, selection, selectionArgs, null, null, null);

            long threadId = -1;
            if (threadCursor.moveToFirst()) {
                threadId = threadCursor.getLong(threadCursor.getColumnIndex("_id"));
                String where = "_id=?";
                long msgThreadDate = threadCursor.getLong(threadCursor.getColumnIndex("date"));
                // Only a message at least as new as the thread's stored date replaces the snippet,
                // date and read flag. For example, with a stored thread date of 1000, a message
                // dated 900 is still inserted below, but the thread keeps showing the message
                // dated 1000.
                if (date >= msgThreadDate) {
                    // 取得deliver时间在本地时间之后的才更新最新消息
                    ContentValues updateData = new ContentValues(4);
                    updateData.put("address", address);
                    updateData.put("snippet", body);
                    updateData.put("date", date);
                    updateData.put("read", isRead);

                    String[] whereArgs = new String[1];
                    whereArgs[0] = String.valueOf(threadId);

                    int updateCount = sqLiteDatabase.update(getMsgThreadTableName(), updateData, where, whereArgs);
                    AppLogger.debug("===> update msg_thread, threadId=" + threadId + ", result=" + updateCount);
                } else {
                    AppLogger.debug("===> update msg_thread,本地时间大于收到时间");
                }
            } else {
                ContentValues updateData = new ContentValues(4);
                updateData.put("address", address);
                updateData.put("snippet", body);
                updateData.put("date", date);
                updateData.put("read", isRead);

                // insert returns -1 on failure. That skips the message insert and leaves the
                // transaction unmarked, so endTransaction rolls back.
                threadId = sqLiteDatabase.insert(getMsgThreadTableName(), null, updateData);
                AppLogger.debug("===> insert msg_thread, threadId=" + threadId);
            }

            if (threadId > 0) {
                ContentValues values = new ContentValues();
                values.put("thread_id", threadId);
                values.put("address", address);
                values.put("date", date);
                values.put("msg_type", type);
                values.put("body", body);
                values.put("origin_id", originId);
                // status always starts at 0, and updateMsgStatus changes it later.
                values.put("status", 0);
                long insertResult = sqLiteDatabase.insert(getMsgTableName(), null, values);
                AppLogger.debug("===> insert msg, msgRet=" + insertResult);
                // Marked successful even when the message insert returned -1. In that case result
                // is -1 while the thread change is kept.
                sqLiteDatabase.setTransactionSuccessful();
                result = insertResult;
            }
        } catch (Exception e) {
            // Exceptions are logged and swallowed. Because the transaction was not marked
            // successful, its changes are rolled back and -1 is returned.
            AppLogger.error("insertMsg error", e);
        } finally {
            // endTransaction runs on every path once the transaction has begun, so the database
            // lock is released. The thread cursor is closed after it.
            sqLiteDatabase.endTransaction();
            if (threadCursor != null && !threadCursor.isClosed()) {
                threadCursor.close();
            }
        }
        return result;
    }

    /**
     * Lazily creates the single instance. The context passed on later calls is ignored.
     */
    public static synchronized MessageStore getInstance(Context context) {
        if (instance == null) {
            instance = new MessageStore(context);
        }
        return instance;
    }

    /**
     * True when any message row has this address; false when no account is available or the query
     * fails. A null address becomes the text "null" through String.valueOf.
     */
    private boolean isMsgExist(String address) {
        if (!AppConfig.getInstance().isAccountAvailable()) {
            return false;
        }

        boolean exist = false;
        Cursor cursor = null;
        try {
            String selection = "address=?";
            String[] selectionArgs = {String.valueOf(address)};
            cursor = getDatabase().query(getMsgTableName(), null, selection, selectionArgs, null, null, null);

            if (cursor.getCount() > 0) {
                exist = true;
            }
        } catch (Exception e) {
            AppLogger.error("isMsgExist error", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return exist;
    }

    /**
     * A null or empty originId returns false without querying. Messages stored with an empty
     * origin id, such as system messages, are therefore never reported as existing here.
     */
    private boolean isMsgExistByOriginId(int type, String originId) {
        if (!AppConfig.getInstance().isAccountAvailable() || TextUtils.isEmpty(originId)) {
            return false;
        }

        boolean exist = false;
        Cursor cursor = null;
        try {
            String selection = "msg_type=? and origin_id=?";
            String[] selectionArgs = {String.valueOf(type), originId};
            cursor = getDatabase().query(getMsgTableName(), null, selection, selectionArgs, null, null, null);

            if (cursor.getCount() > 0) {
                exist = true;
            }
        } catch (Exception e) {
            AppLogger.error("isMsgExist error", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return exist;
    }

    /**
     * Copies the body and date of the newest remaining message in the thread into the thread row,
     * after the thread's newest message has been deleted. The read flag is left unchanged, and a
     * thread with no messages left is not touched.
     */
    private void updateThreadSnippet(long threadId) {
        if (!AppConfig.getInstance().isAccountAvailable()) {
            return;
        }

        Cursor cursor = null;
        try {
            // false requests date DESC, so the first row is the newest message.
            cursor = queryMsgsByThread(threadId, false);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String selection = "_id=?";
                    String[] selectionArgs = {String.valueOf(threadId)};
                    //更新本地thread表
                    ContentValues updateData = new ContentValues(2);
                    updateData.put("snippet", cursor.getString(cursor.getColumnIndex("body")));
                    updateData.put("date", cursor.getLong(cursor.getColumnIndex("date")));
                    int result = getDatabase().update(getMsgThreadTableName(), updateData, selection, selectionArgs);
                    AppLogger.debug("=====>> updateSmsRead msgThread result=" + result);
                }
            }
        } catch (Exception e) {
            AppLogger.error("updateThread error", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Empties the current account's call log table, and unlike the other methods it does not check
     * account availability first. _id>0 matches every row with a positive id.
     */
    public void deleteAllCallLog() {
        SQLiteDatabase sqLiteDatabase = getDatabase();
        try {
            sqLiteDatabase.beginTransaction();
            String whereClause = "_id>?";
            String[] whereArgs = {String.valueOf(0)};
            int result = sqLiteDatabase.delete(String.format("call_log_%1$s", AppConfig.getInstance().getAccountId()), whereClause, whereArgs);
            AppLogger.debug("deleteAllCallLog,  result: " + result);
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            AppLogger.error("deleteAllCallLog error", e);
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    /**
     * Clears messages and threads for the current account, except rows addressed to the three ad
     * addresses, with both tables in one transaction so they change together. Rows whose address
     * is NULL also survive, since != never holds against NULL in SQL.
     */
    public void deleteAllMsg() {
        if (!AppConfig.getInstance().isAccountAvailable()) {
            return;
        }

        SQLiteDatabase sqLiteDatabase = getDatabase();
        try {
            sqLiteDatabase.beginTransaction();

            //删除表中数据，但保留表
            String whereClause = "_id>? and " +
                    "address!=? and " +
                    "address!=? and " +
                    "address!=?";
            String[] whereArgs = {String.valueOf(0), AD_REWARD_ADDRESS, AD_INTERSTITIAL_ADDRESS, AD_NATIVE_ADDRESS};
            int result = sqLiteDatabase.delete(getMsgTableName(), whereClause, whereArgs);
            AppLogger.debug("deleteAllMsg, delete msg result: " + result);

            whereClause = "_id>? and " +
                    "address!=? and " +
                    "address!=? and " +
                    "address!=?";
            whereArgs = new String[4];
            whereArgs[0] = String.valueOf(0);
            whereArgs[1] = AD_REWARD_ADDRESS;
            whereArgs[2] = AD_INTERSTITIAL_ADDRESS;
            whereArgs[3] = AD_NATIVE_ADDRESS;
            result = sqLiteDatabase.delete(getMsgThreadTableName(), whereClause, whereArgs);
            AppLogger.debug("deleteAllMsg, delete msg_thread result: " + result);

            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            AppLogger.error("deleteAllMsg error", e);
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    /**
     * 删除通话记录里的单条号码
     */
    public void deleteCallLog(String phone) {
        // Removes every call log row whose number equals phone exactly, unlike
        // queryCallLogsByNumber, which matches by suffix.
        if (!AppConfig.getInstance().isAccountAvailable()) {
            return;
        }

        SQLiteDatabase sqLiteDatabase = getDatabase();
        try {
            sqLiteDatabase.beginTransaction();

            //删除表中数据，但保留表
            String whereClause = "number=?";
            String[] whereArgs = {phone};
            sqLiteDatabase.delete(String.format("call_log_%1$s", AppConfig.getInstance().getAccountId()), whereClause, whereArgs);
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            AppLogger.error("deleteCallLog error", e);
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    /**
     * Deletes one message and then keeps its thread consistent. The thread is removed when this
     * was its only message, and its snippet is recomputed when this was its newest message.
     */
    public void deleteMsg(long messageId) {
        if (!AppConfig.getInstance().isAccountAvailable()) {
            return;
        }
        SQLiteDatabase sqLiteDatabase = getDatabase();
        try {
            sqLiteDatabase.beginTransaction();
            //获取msg里面的知道数据
            String msgSelection = "_id=?";
            String[] msgSelectionArgs = {String.valueOf(messageId)};
            // The thread id is read first because the thread's other messages must be inspected
            // before the row is gone. A missing message leaves threadId at -1, and its cursor is
            // closed before the next query.
            Cursor msgCursor = getDatabase().query(getMsgTableName(), null, msgSelection, msgSelectionArgs, null, null, null);
            long threadId = -1;
            if (msgCursor.moveToFirst()) {
                threadId = msgCursor.getLong(msgCursor.getColumnIndex("thread_id"));
            }
            msgCursor.close();

            //threadId为msg表数据关联，所以需要先查询出本地msg中threadId数据，方便后面核对thread的数据操作
            msgSelection = "thread_id=?";
            String[] msCursorSelectionArg = {String.valueOf(threadId)};
            Cursor msgCursorForDelete = getDatabase().query(getMsgTableName(), null, msgSelection, msCursorSelectionArg, null, null, "date DESC");
            //查询thread下是否还存在其他的消息
            boolean isOtherMsgExist = true;
            //查询当前删除的消息是否是thread下最先进的，避免后面不必要的操作
            boolean isNeedUpdateSnippet = false;
            // Counted before the delete, so a count of 1 means the thread becomes empty. Example:
            // deleting the newest of 3 messages gives isOtherMsgExist true and isNeedUpdateSnippet
            // true, so only the snippet is refreshed.
            isOtherMsgExist = msgCursorForDelete.getCount() != 1; //只留这一条数据，删除后放不存在其他数据

            // The query is ordered date DESC, so the first row is the thread's newest message.
            if (msgCursorForDelete.moveToFirst() && messageId == msgCursorForDelete.getLong(msgCursorForDelete.getColumnIndex("_id"))) {
                isNeedUpdateSnippet = true;
            }
            msgCursorForDelete.close();
            msgSelection = "_id=?";
            msCursorSelectionArg = new String[1];
            msCursorSelectionArg[0] = String.valueOf(messageId);
            int result = sqLiteDatabase.delete(getMsgTableName(), msgSelection, msCursorSelectionArg);
            AppLogger.debug("deleteMsg, delete msg result: " + result);
            // Nothing more happens if the message was not found or not deleted. deleteMsgThread
            // and updateThreadSnippet run on the same connection inside this transaction, and
            // deleteMsgThread's own begin and end nest inside it.
            if (threadId > 0 && result > 0) {
                if (!isOtherMsgExist) {
                    deleteMsgThread(threadId);
                } else if (isNeedUpdateSnippet) {
                    updateThreadSnippet(threadId);
                }
            }
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            AppLogger.error("deleteAllMsg error", e);
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    /**
     * Deletes all messages of the thread and then the thread row. whereArgs is reused because both
     * deletes match the same id value.
     */
    public void deleteMsgThread(long threadId) {
        if (!AppConfig.getInstance().isAccountAvailable()) {
            return;
        }

        SQLiteDatabase sqLiteDatabase = getDatabase();
        try {
            sqLiteDatabase.beginTransaction();

            //删除表中指定id的数据
            String whereClause = "thread_id=?";
            String[] whereArgs = {String.valueOf(threadId)};
            int result = sqLiteDatabase.delete(getMsgTableName(), whereClause, whereArgs);
            AppLogger.debug("deleteMsgThread, delete msg in thread:" + threadId + ", result: " + result);

            whereClause = "_id=?";
            result = sqLiteDatabase.delete(getMsgThreadTableName(), whereClause, whereArgs);
            AppLogger.debug("deleteMsgThread, delete thread:" + threadId + ", result: " + result);
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            AppLogger.error("deleteAllMsg error", e);
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    /**
     * Removes all messages and the thread for one address in a single transaction, matching on
     * address rather than going through thread ids.
     */
    public void deleteMsgByAddress(String address) {
        if (!AppConfig.getInstance().isAccountAvailable()) {
            return;
        }

        SQLiteDatabase sqLiteDatabase = getDatabase();
        try {
            sqLiteDatabase.beginTransaction();
            String whereClause = "address=?";
            String[] whereArgs = {String.valueOf(address)};
            sqLiteDatabase.delete(getMsgTableName(), whereClause, whereArgs);

            whereClause = "address=?";
            sqLiteDatabase.delete(getMsgThreadTableName(), whereClause, whereArgs);
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            AppLogger.error("delete Msg error", e);
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    /**
     * Retrieve unread message count.
     */
    public int getUnreadMsgCount() throws SQLiteException {
        // Counts message rows with msg_type TYPE_SMS_DRAFT, the type insertMissedCall writes, and
        // ignores the thread read flag. Query errors are logged and give 0 rather than reaching
        // the caller.
        if (!AppConfig.getInstance().isAccountAvailable()) {
            return 0;
        }

        int count = 0;
        Cursor cursor = null;
        try {
            String selection = "msg_type=?";
            String[] selectionArgs = {String.valueOf(TYPE_SMS_DRAFT)};
            cursor = getDatabase().query(getMsgTableName(), null, selection, selectionArgs, null,
                    null, null);
            count = cursor.getCount();
            AppLogger.debug("--------->>> get msg unread Count:" + count);
        } catch (Exception e) {
            AppLogger.error("get msg unread count error", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Retrieve thread id of msg which has origin_id.
     */
    public int getThreadIdByOriginId(int type, String originId) {
        // Returns the thread of the first message that matches both type and origin id. It gives
        // -1 when none matches, originId is empty, no account is available, or the query fails.
        if (!AppConfig.getInstance().isAccountAvailable() || TextUtils.isEmpty(originId)) {
            return -1;
        }

        int threadId = -1;
        Cursor cursor = null;
        try {
            String selection = "msg_type=? and origin_id=?";
            String[] selectionArgs = {String.valueOf(type), originId};
            cursor = getDatabase().query(getMsgTableName(), null, selection, selectionArgs, null,
                    null, null);

            if (cursor != null && cursor.moveToFirst()) {
                threadId = cursor.getInt(cursor.getColumnIndex("thread_id"));
            }
        } catch (Exception e) {
            AppLogger.error("isMsgExist error", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return threadId;
    }

    /**
     * Retrieve unread thread count.
     */
    public int getUnreadThreadCount() throws SQLiteException {
        // Counts thread rows whose read column equals TYPE_READ, the value that new inbox messages
        // and missed calls put there.
        if (!AppConfig.getInstance().isAccountAvailable()) {
            return 0;
        }

        int count = 0;
        Cursor cursor = null;
        try {
            String selection = "read=?";
            String[] selectionArgs = {String.valueOf(TYPE_READ)};
            cursor = getDatabase().query(getMsgThreadTableName(), null, selection, selectionArgs, null,
                    null, null);
            count = cursor.getCount();
            AppLogger.debug("--------->>> get msg unread Count:" + count);
        } catch (Exception e) {
            AppLogger.error("get msg unread count error", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Stamps the call with the current time in milliseconds.
     */
    public void insertCallLog(String phoneNumber, String contactNumber, int type, long duration) {
        insertCallLogWithDate(phoneNumber, contactNumber, type, duration, System.currentTimeMillis());
    }

    /**
     * System messages are stored with read 0 and an empty origin id. The result is true only for a
     * positive row id.
     */
    public boolean insertSystemMsg(String address, String body) {
        return insertMsgInternal(TYPE_SYSTEM, address, body, System.currentTimeMillis(), TYPE_SMS_INBOX, "", 0) > 0;
    }

    /**
     * Rejects empty numbers and any number containing a dot, and removes every occurrence of
     * "from", so "from12345" is stored as "12345". The call time is saved in the column named
     * data, which queryAllCallLogs and queryCallLogsByNumber sort on.
     */
    public void insertCallLogWithDate(String phoneNumber, String contactNumber, int type, long duration, long date) {
        if (!AppConfig.getInstance().isAccountAvailable()) {
            return;
        }

        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }

        if (phoneNumber.contains(".")) {
            return;
        }

        // A null contact number is stored as empty text.
        if (TextUtils.isEmpty(contactNumber)) {
            contactNumber = "";
        }

        if (phoneNumber.contains("from")) {
            phoneNumber = phoneNumber.replace("from", "");
        }

        SQLiteDatabase sqLiteDatabase = getDatabase();
        try {
            sqLiteDatabase.beginTransaction();
            ContentValues values = new ContentValues(4);
            values.put("number", phoneNumber);
            values.put("duration", duration);
            values.put("type", type);
            values.put("data", date);
            values.put("goip_id", "");
            values.put("second_number", contactNumber);
            long result = sqLiteDatabase.insert(String.format("call_log_%1$s", AppConfig.getInstance().getAccountId()), null, values);
            AppLogger.debug("===> insert call_log, threadId=" + result);
            // Only a positive row id commits; otherwise the transaction ends without a commit.
            if (result > 0) {
                sqLiteDatabase.setTransactionSuccessful();
            }
        } catch (Exception e) {
            AppLogger.error("insertCallLog error", e);
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    /**
     * Inbox messages set the thread read column to TYPE_READ, which getUnreadThreadCount counts.
     */
    public boolean insertInboxMsg(String address, String body, long date, String originId) {
        return insertMsgInternal(TYPE_SMS_INBOX, address, body, date, TYPE_READ, originId, 0) > 0;
    }

    /**
     * The caller's address is stored as the message body while the thread key is
     * MISSED_CALL_ADDRESS. All missed calls therefore share one thread, whose snippet shows the
     * latest caller when dates increase.
     */
    public boolean insertMissedCall(String address, long date, String originId) {
        return insertMsgInternal(TYPE_SMS_DRAFT, MISSED_CALL_ADDRESS, address, date, TYPE_READ, originId, 0) > 0;
    }

    /**
     * Returns the raw row id or -1 rather than a boolean. The thread read column gets 0.
     */
    public long insertOutboxMsg(String address, String body, String originId) {
        return insertMsgInternal(TYPE_SMS_OUTBOX, address, body, System.currentTimeMillis(), TYPE_SMS_INBOX, originId, 0);
    }

    /**
     * Checks msg_type TYPE_SMS_DRAFT, the type missed calls are stored with.
     */
    public boolean hasSmsByOriginId(String smsOriginId){
        return isMsgExistByOriginId(TYPE_SMS_DRAFT, smsOriginId);
    }

    /**
     * Drafts are stored with msg_type TYPE_OTHER, which is what hasDraftMsgByOriginId looks for.
     */
    public boolean insertDraftMsg(String address, String body, long date, String originId) {
        return insertMsgInternal(TYPE_OTHER, address, body, date, TYPE_SMS_INBOX, originId, 0) > 0;
    }

    public boolean hasMsgByAddress(String address) {
        return isMsgExist(address);
    }

    public boolean hasInboxMsgByOriginId(String smsOriginId) {
        return isMsgExistByOriginId(TYPE_SMS_INBOX, smsOriginId);
    }

    public boolean hasDraftMsgByOriginId(String smsOriginId) {
        return isMsgExistByOriginId(TYPE_OTHER, smsOriginId);
    }

    /**
     * Retrieve missed call messages, newest first.
     */
    Cursor queryMissedCalls() throws SQLiteException {
        // Returns null without an account. Otherwise the caller owns the returned cursor and must
        // close it, and query errors reach the caller.
        if (!AppConfig.getInstance().isAccountAvailable()) {
            return null;
        }

        String selection = "msg_type=?";
        String[] selectionArgs = {String.valueOf(TYPE_SMS_DRAFT)};
        return getDatabase().query(getMsgTableName(), null, selection, selectionArgs, null,
                null, "date DESC");
    }

    /**
     * Returns null when no account is available or the query throws, so callers must check for
     * null and close any cursor they get.
     */
    Cursor queryAllCallLogs() {
        if (!AppConfig.getInstance().isAccountAvailable()) {
            return null;
        }

        try {
            // One row per number. SQLite fills a group's other selected columns from the row
            // holding max(data), so each row shows that number's latest call, with the newest
            // groups first.
            String rawQuerySql = "SELECT *, max(data) as maxdata " + "FROM " + String.format("call_log_%1$s", AppConfig.getInstance().getAccountId()) + " GROUP BY number ORDER BY maxdata DESC;";
            return getDatabase().rawQuery(rawQuerySql, null);
        } catch (Exception e) {
            AppLogger.error("queryAllCallLog ==> " + e);
            return null;
        }
    }

    Cursor queryAllThreads() throws SQLiteException {
        if (!AppConfig.getInstance().isAccountAvailable()) {
            return null;
        }

        try {
            // Threads come newest first. Errors are logged and give null.
            return getDatabase().query(getMsgThreadTableName(), null, null, null, null, null,
                    "date DESC");
        } catch (Exception e) {
            AppLogger.error("queryAllThreads ==> " + e);
        }
        return null;
    }

    /**
     * Retrieve call log by using phone number.
     */
    Cursor queryCallLogsByNumber(String number) throws SQLiteException {
        if (!AppConfig.getInstance().isAccountAvailable()) {
            return null;
        }

        String rawQuerySql = "SELECT * " + "FROM " + String.format("call_log_%1$s", AppConfig.getInstance().getAccountId()) + " where number like ? order by data desc;";
        // The leading % makes this a suffix match, so "5678" finds "+12345678". Any % or _ inside
        // number also acts as a wildcard.
        return getDatabase().rawQuery(rawQuerySql, new String[]{"%" + number});
    }

    /**
     * Returns the number of rows changed, or -1 without an account. Unlike most methods, database
     * errors reach the caller.
     */
    public int updateMsgStatus(long id, int status) throws SQLiteException {
        if (!AppConfig.getInstance().isAccountAvailable()) {
            return -1;
        }

        String whereClause = "_id=?";
        String[] whereArgs = {String.valueOf(id)};
        ContentValues updateData = new ContentValues(1);
        updateData.put("status", status);
        return getDatabase().update(getMsgTableName(), updateData, whereClause, whereArgs);
    }

    Cursor queryMsgsByThread(long threadId, boolean dateAscSort) throws SQLiteException {
        if (!AppConfig.getInstance().isAccountAvailable()) {
            return null;
        }

        String selection = "thread_id=?";
        String[] selectionArgs = {String.valueOf(threadId)};

        // The sort order is built only from fixed strings, never from input.
        String sortOrder = "date";
        if (dateAscSort) {
            sortOrder += " ASC";
        } else {
            sortOrder += " DESC";
        }

        return getDatabase().query(getMsgTableName(), null, selection, selectionArgs, null,
                null, sortOrder);
    }

    /**
     * Setting read to 0 takes the thread out of getUnreadThreadCount. No row changes if the id
     * does not exist.
     */
    public void markThreadRead(int threadId) throws SQLiteException {
        if (!AppConfig.getInstance().isAccountAvailable()) {
            return;
        }

        String selection = "_id=?";
        String[] selectionArgs = {String.valueOf(threadId)};

        ContentValues updateValue = new ContentValues(1);
        updateValue.put("read", 0);

        int result = getDatabase().update(getMsgThreadTableName(), updateValue, selection, selectionArgs);
        AppLogger.debug("=====>> updateSmsRead result=" + result);
    }

    /**
     * Same as markThreadRead but matched by address, which is how insertMsgInternal keys threads.
     */
    public void markAddressRead(String address) throws SQLiteException {
        if (!AppConfig.getInstance().isAccountAvailable()) {
            return;
        }

        String selection = "address=?";
        String[] selectionArgs = {String.valueOf(address)};

        ContentValues updateValue = new ContentValues(1);
        updateValue.put("read", 0);

        int result = getDatabase().update(getMsgThreadTableName(), updateValue, selection, selectionArgs);
        AppLogger.debug("=====>> updateSmsRead result=" + result);
    }
}
