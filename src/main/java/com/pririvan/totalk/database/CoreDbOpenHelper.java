/*
 * Opens core.db through one lazily created helper, creating the call log, contact, phone and
 * message tables on first creation and converting older files on upgrade. Call log and message
 * table names come from the account ID that AppConfig holds at that moment, while contact and
 * phone are shared tables. onUpgrade picks a single branch, mostly by the target version, and
 * several branches reuse migrateMsgTables to move the shared message tables into per-account ones.
 */
package com.pririvan.totalk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.util.AppLogger;

public class CoreDbOpenHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "core.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the old and new versions when
     * the database is next opened.
     */
    private static final int DB_VERSION = 6;
    private static CoreDbOpenHelper instance = null;

    /**
     * 迁移 msg_threads 和 msg 表 到 accountId 对应的两个表
     */
    private void migrateMsgTables(SQLiteDatabase db, String accountId) {
        // Order matters: the per-account table is created, rows are copied, and only then is the
        // old table dropped. With account "42" the new tables are msg_threads_42 and msg_42.
        String oldThreadTable = "msg_threads";
        db.execSQL(DatabaseSchema.createMessageThreadsTableSql(accountId));
        String newThreadTable = String.format("msg_threads_%1$s", accountId);
        // Only the listed columns are copied; any other column of the new table gets no copied
        // value.
        db.execSQL("INSERT INTO " + newThreadTable + " (_id,address,snippet,date,read) " +
                " SELECT _id,address,snippet,date,read FROM " + oldThreadTable);
        db.execSQL("DROP TABLE IF EXISTS " + oldThreadTable);

        String oldMsgTable = "msg";
        db.execSQL(DatabaseSchema.createMessageTableSql(accountId));
        String newMsgTable = String.format("msg_%1$s", accountId);
        db.execSQL("INSERT INTO " + newMsgTable + " (_id,thread_id,msg_type,address,date,body,status,origin_id) " +
                " SELECT _id,thread_id,msg_type,address,date,body,status,origin_id FROM " + oldMsgTable);
        db.execSQL("DROP TABLE IF EXISTS " + oldMsgTable);
    }

    private CoreDbOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static CoreDbOpenHelper getInstance(Context context) {
        if(instance == null){
            instance = new CoreDbOpenHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * After this the next getInstance builds a fresh helper, and ContactsDao.getDatabase reopens
     * because its cached handle is no longer open.
     */
    void closeInstance() {
        instance.close();
        instance = null;
    }

    void createTables(SQLiteDatabase db) {
        // The account ID is read once, so the call log and both message tables are named for the
        // same account.
        String accountId = AppConfig.getInstance().getAccountId();
        db.execSQL(DatabaseSchema.createCallLogTableSql(accountId));
        db.execSQL(DatabaseSchema.contactTableSql);
        db.execSQL(DatabaseSchema.phoneTableSql);
        db.execSQL(DatabaseSchema.createMessageThreadsTableSql(accountId));
        db.execSQL(DatabaseSchema.createMessageTableSql(accountId));
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AppLogger.debug("onUpgrade database, newVersion=" + newVersion + ", oldVersion=" + oldVersion);
        String accountId = AppConfig.getInstance().getAccountId();
        // Branches are tested in order and only the first match runs. For old 2 and new 6, the
        // first four fail on newVersion, so the version 6 branch creates the call log table and,
        // since 2 < 4, migrates the message tables.
        if(oldVersion == 1 && newVersion == 2){
            // 将短信表 message 改为消息主题表 msg_threads 和消息内容表 msg，旧数据直接丢弃
            db.execSQL("DROP TABLE IF EXISTS message");
            db.execSQL(DatabaseSchema.createMessageThreadsTableSql(accountId));
            db.execSQL(DatabaseSchema.createMessageTableSql(accountId));
        } else if (oldVersion < 3 && newVersion == 3) {
            // Existing msg and msg_threads rows are discarded rather than migrated.
            db.execSQL("DROP TABLE IF EXISTS msg_threads");
            db.execSQL("DROP TABLE IF EXISTS msg");
            db.execSQL(DatabaseSchema.createMessageThreadsTableSql(accountId));
            db.execSQL(DatabaseSchema.createMessageTableSql(accountId));
        } else if (oldVersion <= 3 && newVersion == 4) {
            // 将消息数据表按 accountId 区分开
            migrateMsgTables(db, accountId);
        } else if (newVersion == 5) {
            // Version 5 adds the call log table; a version 4 file already has per-account message
            // tables, so only older files are migrated.
            db.execSQL(DatabaseSchema.createCallLogTableSql(accountId));
            if (oldVersion < 4) {
                migrateMsgTables(db, accountId);
            }
        } else if (newVersion == 6) {
            // Version 6 alters the current account's call log table; databases at version 4 or
            // below get the table created and their message tables replaced (version 1, which has
            // only the message table) or, below version 4, migrated.
            if (oldVersion <= 4) {
                db.execSQL(DatabaseSchema.createCallLogTableSql(accountId));
                if (oldVersion == 1) {
                    db.execSQL("DROP TABLE IF EXISTS message");
                    db.execSQL(DatabaseSchema.createMessageThreadsTableSql(accountId));
                    db.execSQL(DatabaseSchema.createMessageTableSql(accountId));
                } else if (oldVersion < 4) {
                    migrateMsgTables(db, accountId);
                }
            } else {
                // A version 5 file already has the call log table, so only the alteration is
                // applied.
                db.execSQL(DatabaseSchema.alterCallLogSql(accountId));
            }
        } else {
            // Any other version pair reruns the table creation used by onCreate on the existing
            // file.
            createTables(db);
        }
    }
}
