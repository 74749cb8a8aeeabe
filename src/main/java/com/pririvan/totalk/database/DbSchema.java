/*
 * Holds the SQLite schema as CREATE TABLE strings, along with constants for the table and column
 * names those strings use. The contact and phone tables have fixed names. The call log, message
 * thread and message tables are built for each local phone number by putting that number into a
 * TableNames pattern. A column or table rename has to be made in both the SQL string and its
 * matching constant, because nothing ties the two together.
 */
package com.pririvan.totalk.database;

import android.net.Uri;

public class DbSchema {

    /**
     * Because of "if not exists", running this again is a no-op once the table exists, so adding a
     * column here does not change a table that was already created.
     */
    static String createContactTable = "CREATE TABLE if not exists contact(" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "contact_id INTEGER, " +
            "display_name TEXT, " +
            "lookup_key TEXT, " +
            "photo_id INTEGER, " +
            "number TEXT, " +
            "jp TEXT, " +
            "qp TEXT, " +
            "jp_num TEXT, " +
            "qp_num TEXT, " +
            "initial TEXT, " +
            "last_update_time LONG" +
            ") ";

    /**
     * Uses exactly the same columns as the contact table, so the ContactColumns names work for
     * queries on either table.
     */
    static String createPhoneTable = "CREATE TABLE if not exists phone(" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "contact_id INTEGER, " +
            "display_name TEXT, " +
            "lookup_key TEXT, " +
            "photo_id INTEGER, " +
            "number TEXT, " +
            "jp TEXT, " +
            "qp TEXT, " +
            "jp_num TEXT, " +
            "qp_num TEXT, " +
            "initial TEXT, " +
            "last_update_time LONG" +
            ") ";

    static String createCallLogTable(String localPhoneNumber) {
        // The number is concatenated unquoted into the table name: "13800" gives call_log_13800.
        // It must therefore be text that SQLite accepts as a bare identifier.
        return "CREATE TABLE if not exists " + String.format(TableNames.callLogFormat, localPhoneNumber) + "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "number TEXT, " +
                "data LONG, " +
                "type INTEGER, " +
                "goip_id TEXT, " +
                "duration LONG" +
                ") ";
    }

    static String createMsgThreadsTable(String localPhoneNumber) {
        // When an insert leaves out date and read, they default to 0 and 1.
        return "CREATE TABLE if not exists " + String.format(TableNames.msgThreadsFormat, localPhoneNumber) + "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "address TEXT, " +
                "snippet TEXT, " +
                "date LONG DEFAULT 0, " +
                "read INTEGER DEFAULT 1" +
                ") ";
    }

    static String createMsgTable(String localPhoneNumber) {
        // The table name uses the same number formatting as the call log and thread tables, so
        // each local number gets its own separate set of tables.
        return "CREATE TABLE if not exists " + String.format(TableNames.msgFormat, localPhoneNumber) + "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "thread_id INTEGER, " +
                "msg_type INTEGER, " +
                "address TEXT, " +
                "date LONG DEFAULT 0, " +
                "body TEXT, " +
                "status INTEGER, " +
                "origin_id TEXT, " +
                "deviceId TEXT" +
                ") ";
    }

    public static interface MessageColumns {
        String id = "_id";
        String threadId = "thread_id";
        String msgType = "msg_type";
        String address = "address";
        String date = "date";
        String body = "body";
        String status = "status";
        String originId = "origin_id";
        String deviceId = "deviceId";
    }

    public static interface ThreadColumns {
        String id = "_id";
        String address = "address";
        String date = "date";
        String snippet = "snippet";
        String read = "read";
    }

    public static interface ContactColumns {
        String id = "_id";
        String contactId = "contact_id";
        String displayName = "display_name";
        String lookupKey = "lookup_key";
        String photoId = "photo_id";
        String number = "number";
        String qp = "qp";
        String jp = "jp";
        String qpNum = "qp_num";
        String jpNum = "jp_num";
        String initial = "initial";
        String lastUpdateTime = "last_update_time";
    }

    public static interface CallLogColumns {
        String id = "_id";
        String number = "number";
        String data = "data";
        String type = "type";
        String goipId = "goip_id";
        String duration = "duration";
    }

    public static interface TableNames {
        String contactTable = "contact";
        String phoneTable = "phone";
        /**
         * %1$s takes the first format argument, which is the only argument each create method
         * passes.
         */
        String callLogFormat = "call_log_%1$s";
        String msgThreadsFormat = "msg_threads_%1$s";
        String msgFormat = "msg_%1$s";
    }

    /**
     * Parsed once, when the class is loaded, and shared as a static field.
     */
    public static Uri contactUpdatedUri = Uri.parse("content://com.pririvan.totalk/contact_updated");
}
