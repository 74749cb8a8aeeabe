/*
 * Holds the table names, column names and CREATE TABLE statements used by the database package.
 * The contact and phone tables have fixed names and share the ContactColumns layout. The message,
 * message thread, call log and ad tables are per user: their names come from a format string
 * filled with a user id, so each user gets a separate set. Every create statement uses CREATE
 * TABLE if not exists, so running it again on an existing database leaves tables and rows in
 * place; alterCallLogSql changes an existing table instead.
 */
package com.pririvan.totalk.database;

import android.net.Uri;

/**
 * Database table info class.
 */
public class DatabaseSchema {
    /**
     * Each name ending in Format holds one %1$s slot for a user id, filled with String.format; for
     * user id 42, msgTableFormat gives msg_42 and msgThreadsTableFormat gives msg_threads_42.
     */
    public static class TableNames {
        public static final String msgTableFormat = "msg_%1$s";
        public static final String contactTable = "contact";
        public static final String phoneTable = "phone";
        public static final String msgThreadsTableFormat = "msg_threads_%1$s";
        public static final String callLogTableFormat = "call_log_%1$s";
        public static final String adTableFormat = "ad_%1$s";
    }

    /**
     * Columns of a per-user msg table; _id follows the Android convention for cursor row ids and
     * is the autoincrement key in the statement below.
     */
    public interface MessageColumns {
        public static final String idColumn = "_id";
        public static final String threadIdColumn = "thread_id";
        public static final String msgTypeColumn = "msg_type";
        public static final String addressColumn = "address";
        public static final String dateColumn = "date";
        public static final String bodyColumn = "body";
        public static final String statusColumn = "status";
        public static final String originIdColumn = "origin_id";
        public static final String deviceIdColumn = "deviceId";
    }

    /**
     * Columns of a per-user msg_threads table; the statement gives read a default of 1 and date a
     * default of 0.
     */
    public interface MessageThreadColumns {
        public static final String idColumn = "_id";
        public static final String addressColumn = "address";
        public static final String dateColumn = "date";
        public static final String snippetColumn = "snippet";
        public static final String readColumn = "read";
    }

    /**
     * Column names shared by the contact and the phone table, whose statements list the same
     * columns in the same order.
     */
    public interface ContactColumns {
        public static final String idColumn = "_id";
        public static final String contactIdColumn = "contact_id";
        public static final String displayNameColumn = "display_name";
        public static final String lookupKeyColumn = "lookup_key";
        public static final String photoIdColumn = "photo_id";

        /**
         * Every column from here on is declared TEXT except last_update_time, which is declared
         * LONG.
         */
        public static final String numberColumn = "number";
        public static final String qpColumn = "qp";
        public static final String qpNumColumn = "qp_num";
        public static final String jpColumn = "jp";
        public static final String jpNumColumn = "jp_num";
        public static final String initialColumn = "initial";
        public static final String lastUpdateTimeColumn = "last_update_time";
    }

    /**
     * Observers registered on this URI are notified by clearTables in DatabaseManager after the
     * contact and phone tables are emptied.
     */
    public static Uri contactUpdatedUri = Uri.parse("content://com.pririvan.totalk/contact_updated");


    /**
     * Columns of a per-user call_log table; second_number appears both in createCallLogTableSql
     * and in alterCallLogSql, which adds it to an existing table.
     */
    public interface CallLogColumns {
        public static final String idColumn = "_id";
        public static final String numberColumn = "number";
        public static final String dataColumn = "data";
        public static final String typeColumn = "type";
        public static final String secondNumberColumn = "second_number";
        public static final String goipIdColumn = "goip_id";
        public static final String durationColumn = "duration";
    }

    /**
     * Columns of a per-user ad table; clickRate is declared TEXT, so numeric use needs parsing.
     */
    public static interface AdColumns {
        public static final String idColumn = "_id";
        public static final String placementColumn = "placement";
        public static final String sourceColumn = "source";
        public static final String clickRateColumn = "clickRate";
    }

    /**
     * LONG is not a SQLite storage class, so by SQLite's affinity rules last_update_time gets
     * NUMERIC affinity.
     */
    static String contactTableSql = "CREATE TABLE if not exists " + TableNames.contactTable +
            "(" + ContactColumns.idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            ContactColumns.contactIdColumn + " INTEGER, " +
            ContactColumns.displayNameColumn + " TEXT, " +
            ContactColumns.lookupKeyColumn + " TEXT, " +
            ContactColumns.photoIdColumn + " INTEGER, " +
            ContactColumns.numberColumn + " TEXT, " +
            ContactColumns.jpColumn + " TEXT, " +
            ContactColumns.qpColumn + " TEXT, " +
            ContactColumns.jpNumColumn + " TEXT, " +
            ContactColumns.qpNumColumn + " TEXT, " +
            ContactColumns.initialColumn + " TEXT, " +
            ContactColumns.lastUpdateTimeColumn + " LONG" +
            ") ";

    /**
     * Matches contactTableSql apart from the table name, so both tables have the same columns and
     * types.
     */
    static String phoneTableSql = "CREATE TABLE if not exists " + TableNames.phoneTable +
            "(" + ContactColumns.idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            ContactColumns.contactIdColumn + " INTEGER, " +
            ContactColumns.displayNameColumn + " TEXT, " +
            ContactColumns.lookupKeyColumn + " TEXT, " +
            ContactColumns.photoIdColumn + " INTEGER, " +
            ContactColumns.numberColumn + " TEXT, " +
            ContactColumns.jpColumn + " TEXT, " +
            ContactColumns.qpColumn + " TEXT, " +
            ContactColumns.jpNumColumn + " TEXT, " +
            ContactColumns.qpNumColumn + " TEXT, " +
            ContactColumns.initialColumn + " TEXT, " +
            ContactColumns.lastUpdateTimeColumn + " LONG" +
            ") ";

    /**
     * The user id becomes part of the table name, so it must be valid inside an unquoted SQL
     * identifier; for 42 this creates msg_42, with date defaulting to 0.
     */
    static String createMessageTableSql(String userId) {
        return "CREATE TABLE if not exists " + String.format(TableNames.msgTableFormat, userId) +
                "(" + MessageColumns.idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                MessageColumns.threadIdColumn + " INTEGER, " +
                MessageColumns.msgTypeColumn + " INTEGER, " +
                MessageColumns.addressColumn + " TEXT, " +
                MessageColumns.dateColumn + " LONG DEFAULT 0, " +
                MessageColumns.bodyColumn + " TEXT, " +
                MessageColumns.statusColumn + " INTEGER, " +
                MessageColumns.originIdColumn + " TEXT, " +
                MessageColumns.deviceIdColumn + " TEXT" +
                ") ";
    }

    /**
     * read defaults to 1, so a thread inserted without a read value counts as read.
     */
    static String createMessageThreadsTableSql(String userId) {
        return "CREATE TABLE if not exists " + String.format(TableNames.msgThreadsTableFormat, userId) +
                "(" + MessageThreadColumns.idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                MessageThreadColumns.addressColumn + " TEXT, " +
                MessageThreadColumns.snippetColumn + " TEXT, " +
                MessageThreadColumns.dateColumn + " LONG DEFAULT 0, " +
                MessageThreadColumns.readColumn + " INTEGER DEFAULT 1" +
                ") ";
    }

    /**
     * The time column is named data, and both it and duration are declared LONG.
     */
    static String createCallLogTableSql(String userId) {
        return "CREATE TABLE if not exists " + String.format(TableNames.callLogTableFormat, userId) +
                "(" + CallLogColumns.idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                CallLogColumns.numberColumn + " TEXT, " +
                CallLogColumns.dataColumn + " LONG, " +
                CallLogColumns.typeColumn + " INTEGER, " +
                CallLogColumns.goipIdColumn + " TEXT, " +
                CallLogColumns.secondNumberColumn + " TEXT, " +
                CallLogColumns.durationColumn + " LONG" +
                ") ";
    }

    /**
     * This statement has no if-not-exists guard: SQLite raises a duplicate column error if the
     * table already has second_number, and a no such table error if the table is absent.
     */
    static String alterCallLogSql(String userId) {
        return "Alter table " + String.format(TableNames.callLogTableFormat, userId) + " add column " +
                CallLogColumns.secondNumberColumn + " TEXT ";
    }

    /**
     * Builds the per-user ad table; for user id 42 the table is ad_42.
     */
    static String createAdTableSql(String userId) {
        return "CREATE TABLE if not exists " + String.format(TableNames.adTableFormat, userId) +
                "(" + AdColumns.idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                AdColumns.placementColumn + " TEXT, " +
                AdColumns.sourceColumn + " TEXT, " +
                AdColumns.clickRateColumn + " TEXT" +
                ") ";
    }

}
