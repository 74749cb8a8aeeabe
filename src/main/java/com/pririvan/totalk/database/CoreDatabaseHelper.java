/*
 * Owns the versioned core.db through a single SQLiteOpenHelper and creates or migrates the call
 * log, contact, phone, message-thread and message tables. Three of those tables are built from
 * AppConfig's account id at create or upgrade time, so the account must be set before the database
 * is first opened. onUpgrade picks exactly one branch from the old and new versions.
 */
package com.pririvan.totalk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pririvan.totalk.App;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.util.Logger;

public class CoreDatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "core.db";
    private static final int DB_VERSION = 5;

    private static CoreDatabaseHelper instance;

    /**
     * Not synchronized; the helper keeps only the application context, so an Activity is not
     * retained.
     */
    public static CoreDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new CoreDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Closes the helper and clears the singleton so the next getInstance builds a fresh one; the
     * instance must exist when this is called.
     */
    public void release() {
        instance.close();
        instance = null;
    }

    private CoreDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    /**
     * Package-visible so the create steps can be rerun on a given database, not only from
     * onCreate.
     */
    void createTables(SQLiteDatabase db) {
        db.execSQL(DbSchema.createCallLogTable(AppConfig.getInstance()
                .getAccountId()));
        db.execSQL(DbSchema.createContactTable);
        db.execSQL(DbSchema.createPhoneTable);
        db.execSQL(DbSchema.createMsgThreadsTable(AppConfig.getInstance()
                .getAccountId()));
        db.execSQL(DbSchema.createMsgTable(AppConfig.getInstance()
                .getAccountId()));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.debug("onUpgrade database, newVersion=" + newVersion
                + ", oldVersion=" + oldVersion);
        String accoutId = AppConfig.getInstance().getAccountId();
        
        // Branches are tested in order and the first match wins. For example, 3→5 reaches the
        // version-5 branch and migrates, 4→5 only adds the call log table, and 1→5 rebuilds the
        // message tables from scratch.
        if (oldVersion == 1 && newVersion == 2) {
            db.execSQL("DROP TABLE IF EXISTS message");
            db.execSQL(DbSchema.createMsgThreadsTable(accoutId));
            db.execSQL(DbSchema.createMsgTable(accoutId));
        } else if (oldVersion < 3 && newVersion == 3) {
            db.execSQL("DROP TABLE IF EXISTS msg_threads");
            db.execSQL("DROP TABLE IF EXISTS msg");
            db.execSQL(DbSchema.createMsgThreadsTable(accoutId));
            db.execSQL(DbSchema.createMsgTable(accoutId));
        } else if (oldVersion <= 3 && newVersion == 4) {
            migrateTables(db, accoutId);
        } else if (newVersion == 5){
            db.execSQL(DbSchema.createCallLogTable(accoutId));
            if (oldVersion == 1) {
                db.execSQL("DROP TABLE IF EXISTS message");
                db.execSQL(DbSchema.createMsgThreadsTable(accoutId));
                db.execSQL(DbSchema.createMsgTable(accoutId));
            } else if (oldVersion < 4) {
                migrateTables(db, accoutId);
            }
        } else {
            db.execSQL(DbSchema.createCallLogTable(accoutId));
            db.execSQL(DbSchema.createContactTable);
            db.execSQL(DbSchema.createPhoneTable);
            db.execSQL(DbSchema.createMsgThreadsTable(accoutId));
            db.execSQL(DbSchema.createMsgTable(accoutId));
        }
    }
    
    /**
     * Moves rows from the unsuffixed msg_threads and msg tables into the account-suffixed tables.
     * The order is required: create the new table, copy the rows, then drop the old one. The
     * formatted names must match the names DbSchema creates.
     */
    private void migrateTables(SQLiteDatabase db, String accoutId) {
        // copy msg_threads column
        db.execSQL(DbSchema.createMsgThreadsTable(accoutId));
        // With account id "42" this gives "msg_threads_42".
        String newThreadTable = String.format("msg_threads_%1$s", accoutId);
        String columnSqls = "INSERT INTO "
                + newThreadTable + " (_id,address,snippet,date,read) "
                + " SELECT _id,address,snippet,date,read FROM msg_threads";
        db.execSQL(columnSqls);
        db.execSQL("DROP TABLE IF EXISTS msg_threads");

        // copy msg column
        db.execSQL(DbSchema.createMsgTable(accoutId));
        String newMsgTable = String.format("msg_%1$s", accoutId);
        String msgColumnSqls = "INSERT INTO "
                + newMsgTable + " (_id,thread_id,msg_type,address,date,body,status,origin_id) "
                + " SELECT _id,thread_id,msg_type,address,date,body,status,origin_id FROM msg";
        db.execSQL(msgColumnSqls);
        db.execSQL("DROP TABLE IF EXISTS msg");
    }

}
