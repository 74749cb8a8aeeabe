/*
 * Gives singleton read access to the app's local "phone" and "contact" tables and looks numbers up
 * in the system contacts provider. Local queries go through getDatabase, which opens a readable
 * database from CoreDbOpenHelper on first use and reuses it while it stays open. Every local query
 * returns PROJECTION columns ordered by initial, then qp, and the caller must close the returned
 * cursor. The provider lookups close their own cursors and fall back to the number, null or false
 * when nothing matches or the query fails.
 */
package com.pririvan.totalk.database;

import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.pririvan.totalk.util.AppLogger;
import com.hjq.permissions.XXPermissions;

public class ContactsDao {

    /**
     * Static, so the cached handle is shared through the single instance; getDatabase replaces it
     * once it has been closed.
     */
    private static SQLiteDatabase database;
    private static Context appContext;
    private static ContactsDao instance = null;
    public static final String[] PROJECTION = {
            "_id",
            "contact_id", // contact的id
            "display_name",
            "lookup_key",
            "photo_id",
            "number",
            "jp",
            "qp",
            "jp_num",
            "qp_num",
            "initial",
            "last_update_time"

    };
    private static final String SORT_ORDER = "initial , qp ASC";

    /**
     * Stores only the application context; since getInstance builds the object once, contexts
     * passed on later calls are ignored.
     */
    private ContactsDao(Context context) {
        super();
        ContactsDao.appContext = context.getApplicationContext();
    }

    /**
     * Not synchronized itself, but queryPhones, queryContacts and queryAllPhones call it while
     * holding this instance's monitor, so those callers never open the database twice at once.
     */
    private SQLiteDatabase getDatabase() {
        if (database == null || !database.isOpen()) {
            database = CoreDbOpenHelper.getInstance(ContactsDao.appContext).getReadableDatabase();
        }
        return database;
    }

    public static synchronized ContactsDao getInstance(Context context) {
        if (instance == null) {
            instance = new ContactsDao(context);
        }
        return instance;
    }

    /**
     * Filter text is passed as bound arguments rather than being joined into the SQL; a '%' or '_'
     * the user types still acts as a LIKE wildcard.
     */
    private synchronized Cursor queryPhones(String whereClause, String[] whereArgs) {
        return getDatabase().query(
                "phone", PROJECTION,
                whereClause, whereArgs, null, null,
                SORT_ORDER);
    }

    public Cursor searchByName(String filter) {
        // For filter "li" the argument becomes "%li%", which matches the letters anywhere in the
        // name.
        return queryPhones("display_name like ?", new String[]{"%" + filter + "%"});
    }

    /*
     * 分别查询返回汇总的cursor; 获取数据的时候分别处理cursor;
     */
    public Cursor searchByNumber(String filter) {
        // The four queries split matches into separate tiers: exact jp_num, jp_num prefix, jp_num
        // containing the filter elsewhere, then a raw number match where neither jp_num nor qp_num
        // contains it. For filter "53", jp_num "53" goes first, "532" second, "153" third.
        Cursor cJun = queryPhones("jp_num=?", new String[]{filter});
        Cursor cJup = queryPhones("jp_num !=? and jp_num like ? ", new String[]{filter, filter + "%"});
        Cursor cJul = queryPhones("jp_num not like ? and jp_num like ?",
                new String[]{filter + "%", "%" + filter + "%"});
        Cursor cNumberLike = queryPhones("number like ? and "
                + "jp_num not like ? and qp_num not like ? ",
                new String[]{"%" + filter + "%", "%" + filter + "%", "%" + filter + "%"});

        // MergeCursor returns rows in array order, so results come tier by tier with each tier
        // sorted by SORT_ORDER; closing it closes all four cursors.
        return new MergeCursor(new Cursor[]{cJun, cJup, cJul, cNumberLike});
    }

    public Cursor searchByPinyin(String filter) {
        Cursor cJun = queryPhones("jp like ?", new String[]{"%" + filter + "%"});
        // 简拼有结果时直接返回，否则再按全拼查询
        if (cJun != null && cJun.getCount() > 0) {
            return cJun;
        }

        // The empty jp cursor is closed here because the caller only receives the qp cursor.
        if (cJun != null && !cJun.isClosed()) {
            cJun.close();
        }
        return queryPhones("qp like ?", new String[]{"%" + filter + "%"});
    }

    public Cursor searchByNumberLike(String filter) {
        return queryPhones("number like ?", new String[]{"%" + filter + "%"});
    }

    public synchronized Cursor queryContacts() {
        return getDatabase().query(
                "contact", PROJECTION,
                null, null, null, null,
                SORT_ORDER);
    }

    public synchronized Cursor queryAllPhones() {
        return getDatabase().query(
                "phone", PROJECTION,
                null, null, null, null,
                SORT_ORDER);
    }

    /**
     * 某号码的联系人显示名称，如果无则返回号码本身
     */
    public String getDisplayName(String number) {
        // Null or empty input is returned unchanged without querying.
        if (TextUtils.isEmpty(number)){
            return number;
        }
        
        // When XXPermissions.isGranted reports false for READ_CONTACTS, the provider is never queried
        // and the number itself is returned.
        if (!XXPermissions.isGranted(appContext, android.Manifest.permission.READ_CONTACTS)) {
            return number;
        }
        
        String displayName = null;
        String[] projection = new String[] {
                ContactsContract.PhoneLookup.DISPLAY_NAME,
        };
        // Uri.encode escapes characters such as '+' or '#' so that the whole number stays one path
        // segment of the filter URI.
        Uri queryUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        Cursor cursor = null;
        try {
            cursor = appContext.getContentResolver().query(queryUri, projection, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                // Only the first row is read, so when several contacts share the number one of
                // them is picked.
                displayName = cursor.getString(0);
            }
        } catch (Exception e) {
            AppLogger.error("getDisplayName error", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // An empty display name is treated like no match.
        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        }

        return number;
    }

    /**
     * Returns null when nothing matches or the query throws; this method runs no empty-input or
     * permission check before querying.
     */
    public String getLookupKey(String number) {
        String lookup = null;
        String[] projection = new String[] {
                ContactsContract.PhoneLookup.LOOKUP_KEY,
        };
        Uri queryUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        Cursor cursor = null;
        try {
            cursor = appContext.getContentResolver().query(queryUri, projection, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                lookup = cursor.getString(0);
            }
        } catch (Exception e) {
            AppLogger.error("getLookupKey error", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        
        return lookup;
    }
    

    public boolean hasContact(String number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        
        if (!XXPermissions.isGranted(appContext, android.Manifest.permission.READ_CONTACTS)) {
            return false;
        }
        
        Uri lookupUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));

        Cursor cursor;
        try {
            // A null projection requests every column, but only the row count is used.
            cursor = appContext.getContentResolver().query(lookupUri, null, null, null, null);
        } catch (Exception e) {
            // A failed query counts as no contact.
            return false;
        }
        int resultCount = 0;
        if (cursor != null && !cursor.isClosed()) {
            resultCount = cursor.getCount();
            cursor.close();
        }
        return resultCount > 0;
    }
}
