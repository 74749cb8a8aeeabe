/*
 * Mirrors the device's contacts into the app's own "contact" and "phone" tables, adding pinyin,
 * initial and T9 search columns to each row. run checks permission and a static flag so only one
 * sync runs at a time, then syncContacts does an incremental pass keyed on the last saved update
 * time. The pass first drops rows for deleted contacts, rows left by an earlier pass that did not
 * advance the saved time, and rows for changed contacts. It then reinserts changed contacts and
 * their numbers stamped with the current time, advances the saved time only if phone rows were
 * inserted, and notifies observers of contactUpdatedUri.
 */
package com.pririvan.totalk.business;

import android.app.AppOpsManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Binder;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.database.DatabaseManager;
import com.pririvan.totalk.database.DatabaseSchema;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.util.PermissionRequest;
import com.pririvan.totalk.util.PinyinUtils;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

class ContactUpdater implements Runnable {

    /**
     * Shared by every instance, so one updater's whole delete-then-insert sequence finishes before
     * another's starts.
     */
    private static final Object LOCK = new Object();

    /**
     * run sets this with compareAndSet and clears it in its finally block, so an updater started
     * during a sync logs a warning and returns at once instead of waiting on LOCK.
     */
    private static final AtomicBoolean updating = new AtomicBoolean(false);

    private final Context context;

    ContactUpdater(Context context) {
        super();
        this.context = context.getApplicationContext();
    }

    private void syncContacts() {
        SQLiteDatabase db = DatabaseManager.getDatabaseHelper(context).getWritableDatabase();

        synchronized (LOCK) {
            AppLog.debug("Starting to update database");

            // Kept as a string because every query and delete below uses it as a selection
            // argument or SQL literal; "0" marks the first sync.
            String lastUpdateMillis = String.valueOf(AppConfig.getInstance().getLastContactUpdateMillis());
            // Every row inserted in this pass gets this one value, which also becomes the next
            // saved time.
            Long currentMillis = System.currentTimeMillis();
            AppLog.debug("lastUpdateMillis:" + lastUpdateMillis + ", currentMillis:" + currentMillis);

            removeDeletedContacts(db, lastUpdateMillis);

            // Deletes rows stamped later than the saved time, meaning rows from a pass that did
            // not advance it. Example: saved time 1000, a prior pass stamped rows 2000 but found
            // no phones; those rows go here and are reinserted below. On the first sync ("0") this
            // clears every stamped row.
            removeStaleEntries(db, lastUpdateMillis);
            AppLog.debug("Finished deleting deleted entries");

            // On the first sync the step above has already removed every stamped row, so
            // per-contact removal is skipped.
            if (!lastUpdateMillis.equals("0")) {
                removeUpdatedContacts(db, lastUpdateMillis);
                AppLog.debug("Finished deleting entries belonging to updated contacts");
            }

            int contactCount = insertUpdatedContacts(db, lastUpdateMillis, currentMillis);
            AppLog.debug("Finished insert updated Contacts, count:" + contactCount);

            int phoneCount = insertUpdatedPhones(db, lastUpdateMillis, currentMillis);
            AppLog.debug("Finished insert updated Phones, count:" + phoneCount);

            // With no phone rows the saved time stays put, so the next pass covers the same window
            // and removeStaleEntries clears what this pass wrote.
            if (phoneCount > 0) {
                AppConfig.getInstance().setLastContactUpdateMillis(currentMillis);
            }

            context.getContentResolver().notifyChange(DatabaseSchema.contactUpdatedUri, null, false);

            AppLog.debug("Contact update duration:" + (System.currentTimeMillis() - currentMillis));
        }
    }

    /**
     * Binds one row to a compiled INSERT whose eleven placeholders follow the column order shared
     * by both insert methods, then executes it; the caller owns the statement and transaction.
     * lookupKey must be non-null, since bindString rejects null.
     */
    private void insertContact(SQLiteStatement statement, long contactId, String name, String lookupKey,
                               long photoId, String mobileNumber, Long lastUpdateMillis) {

        // Strip all whitespace and punctuation from the number
        if(mobileNumber != null) {
            // Example: "+86 138-0000 1234" becomes "8613800001234"; "+" counts as punctuation.
            mobileNumber = mobileNumber.replaceAll("\\s*", "").replaceAll("\\p{Punct}", "");
        }

        statement.clearBindings();
        statement.bindLong(1, contactId);
        statement.bindString(2, (name == null) ? "" : name);
        statement.bindString(3, lookupKey);
        statement.bindLong(4, photoId);
        statement.bindString(5, (mobileNumber == null) ? "" : mobileNumber);

        String qp = "";
        String jp = "";
        String qpNumber = "";
        String jpNumber = "";
        String initial = "";

        // A null or empty name leaves all five search columns as empty strings.
        if(!TextUtils.isEmpty(name)) {
            // Spaces are removed first so "Li Ming" and "LiMing" yield the same pinyin and codes.
            String cleanContact = name.replace(" ", "");

            String[] results = PinyinUtils.getPinyinAndInitials(cleanContact);
            qp = results[0];
            jp = results[1];
            qpNumber = PinyinUtils.getT9Code(qp);
            jpNumber = PinyinUtils.getT9Code(jp);
            initial = PinyinUtils.getFirstLetter(qp);
        }

        statement.bindString(6, qp);
        statement.bindString(7, jp);
        statement.bindString(8, qpNumber);
        statement.bindString(9, jpNumber);
        statement.bindString(10, initial);
        statement.bindLong(11, lastUpdateMillis);
        statement.executeInsert();
    }

    /**
     * Calls AppOpsManager.checkOp by reflection with the calling uid and this package; returns
     * true only for MODE_ALLOWED, and false on any non-allowed mode or reflection failure.
     */
    private boolean checkAppOp(Context context, int op) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        boolean isAllowed = false;

        try {
            Class<?> clazz = AppOpsManager.class;
            Method method = clazz.getDeclaredMethod("checkOp", int.class, int.class, String.class);

            int value = ((Integer)method.invoke(appOps,
                    op, Binder.getCallingUid(), context.getPackageName()));
            isAllowed = value == AppOpsManager.MODE_ALLOWED;
        } catch (Exception ex) {
            AppLog.error("checkOps error", ex);
        }
        return isAllowed;
    }

    private boolean hasContactsAppOp(Context context) {
        // 4 is the hidden AppOpsManager.OP_READ_CONTACTS
        return checkAppOp(context, 4);
    }

    /**
     * Inserts one "contact" row per default-directory contact changed after lastUpdateMillis, with
     * an empty number; returns the query's row count.
     */
    private int insertUpdatedContacts(SQLiteDatabase db, String lastUpdateMillis, Long currentMillis) {
        Uri uri = ContactsContract.Contacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.DIRECTORY_PARAM_KEY, String.valueOf(ContactsContract.Directory.DEFAULT)).build();

        String[] projection = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.PHOTO_ID};
        String where = ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP + " > ? AND length(" + ContactsContract.Contacts.LOOKUP_KEY + ") < 1000";
        String[] whereArgs = new String[]{lastUpdateMillis};

        Cursor cursor = context.getContentResolver().query(uri, projection, where, whereArgs, null);
        if (cursor == null) {
            AppLog.error("updateContact query received null for cursor");
            return 0;
        }

        int contactCount = cursor.getCount();
        // If any insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
        // whole batch back.
        db.beginTransaction();
        try {
            SQLiteStatement statement =
                    db.compileStatement("INSERT INTO contact" +
                            " (contact_id, display_name, lookup_key, photo_id, number, qp, jp, qp_num, jp_num, initial, last_update_time) " +
                            " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
                    );

            try {
                for (cursor.moveToPosition(-1); cursor.moveToNext();) {
                    insertContact(statement, cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                            cursor.getLong(3), "", currentMillis);
                }
            } finally {
                statement.close();
            }

            db.setTransactionSuccessful();

        } finally {
            cursor.close();
            db.endTransaction();
        }
        return contactCount;
    }

    /**
     * Removes, in one transaction, both tables' rows for contacts the provider reports deleted
     * after lastUpdateMillis.
     */
    private void removeDeletedContacts(SQLiteDatabase db, String lastUpdateMillis) {
        String[] projection = new String[]{ContactsContract.DeletedContacts.CONTACT_ID,
                ContactsContract.DeletedContacts.CONTACT_DELETED_TIMESTAMP};
        String where = ContactsContract.DeletedContacts.CONTACT_DELETED_TIMESTAMP + " > ?";
        String[] whereArgs = new String[]{lastUpdateMillis};

        Cursor cursor = context.getContentResolver().query(ContactsContract.DeletedContacts.CONTENT_URI,
                projection, where, whereArgs, null);
        if (cursor == null) {
            AppLog.error("removeDeletedContacts query received null for cursor");
            return;
        }

        db.beginTransaction();
        try {
            while (cursor.moveToNext()) {
                Long contactId = cursor.getLong(0);
                db.delete("contact", "contact_id=" + contactId, null);
                db.delete("phone", "contact_id=" + contactId, null);
            }
            db.setTransactionSuccessful();
        } finally {
            cursor.close();
            db.endTransaction();
        }
    }

    /**
     * Same flow as insertUpdatedContacts over phone data rows, so a contact with two numbers
     * yields two "phone" rows; the count returned decides whether syncContacts advances the saved
     * time.
     */
    private int insertUpdatedPhones(SQLiteDatabase db, String lastUpdateMillis, Long currentMillis) {
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.DIRECTORY_PARAM_KEY, String.valueOf(ContactsContract.Directory.DEFAULT))
                .build();

        String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.PHOTO_ID, ContactsContract.CommonDataKinds.Phone.NUMBER};
        String where = ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP + " > ? AND length(" + ContactsContract.Contacts.LOOKUP_KEY + ") < 1000";
        String[] whereArgs = new String[]{lastUpdateMillis};

        Cursor cursor = context.getContentResolver().query(uri, projection,
                where, whereArgs, null);
        if (cursor == null) {
            AppLog.error("insertUpdatedPhones query received null for cursor");
            return 0;
        }

        int phoneCount = cursor.getCount();
        db.beginTransaction();
        try {
            SQLiteStatement statement =
                    db.compileStatement("INSERT INTO phone" +
                            " (contact_id, display_name, lookup_key, photo_id, number, qp, jp, qp_num, jp_num, initial, last_update_time) " +
                            " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
                    );

            try {
                for (cursor.moveToPosition(-1); cursor.moveToNext();) {
                    insertContact(statement, cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                            cursor.getLong(3), cursor.getString(4), currentMillis);
                }
            } finally {
                statement.close();
            }

            db.setTransactionSuccessful();
        } finally {
            cursor.close();
            db.endTransaction();
        }
        return phoneCount;
    }

    /**
     * Runs outside any transaction; lastUpdateTime is the numeric string from syncContacts,
     * spliced into the where clause.
     */
    private void removeStaleEntries(SQLiteDatabase db, String lastUpdateTime) {
        db.delete("contact", "last_update_time > " + lastUpdateTime, null);
        db.delete("phone", "last_update_time > " + lastUpdateTime, null);
    }

    // Remove all matching IDs of every contact that has been updated since
    // lastUpdateMillis.
    private void removeUpdatedContacts(SQLiteDatabase db, String lastUpdateMillis) {
        // This query has no default-directory parameter or lookup-key length limit, so changed
        // contacts excluded from reinsertion still lose their rows.
        String[] projection = new String[]{ContactsContract.Contacts._ID};
        String where = ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP + " > ?";
        String[] whereArgs = new String[]{lastUpdateMillis};

        Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection,
                where, whereArgs, null);
        if (cursor == null) {
            AppLog.error("removeUpdatedContacts query received null for cursor");
            return;
        }

        db.beginTransaction();
        try {
            for (cursor.moveToPosition(-1); cursor.moveToNext();) {
                Long contactId = cursor.getLong(0);

                db.delete("contact", "contact_id=" + contactId, null);
                db.delete("phone", "contact_id=" + contactId, null);
            }
            db.setTransactionSuccessful();
        } finally {
            cursor.close();
            db.endTransaction();
        }
    }

    @Override
    public void run() {
        if(!PermissionRequest.hasContactsPermission(context)) {
            AppLog.error("Contact update can not start, need permission.");
            return;
        }

        if(!updating.compareAndSet(false, true)) {
            AppLog.warn("Contact is updating, sInUpdate:" + updating);
            return;
        }

        AppLog.info("Contact update start, sInUpdate:" + updating);
        try {
            // Exceptions are logged, not rethrown, so the finally block always releases the flag
            // for the next run.
            syncContacts();
        } catch (Exception e) {
            AppLog.error("Update contact database error", e);
        } finally {
            updating.getAndSet(false);
        }
    }
}
