/*
 * Mirrors device contacts into the local contact and phone tables, one row per contact and one per
 * phone number, working from a time mark stored in AppConfig. A run checks permission and lets
 * only one run go at once. Under a lock it then deletes rows for contacts the provider lists as
 * deleted, rows stamped after the mark, and rows of contacts changed since the mark. It then
 * reinserts the changed contacts and numbers with pinyin and T9 search keys, each step in its own
 * transaction. The mark moves to the run's start time only when something was inserted, and
 * contactUpdatedUri is notified at the end of every run that gets that far.
 */
package com.pririvan.totalk.business;

import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Binder;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.DeletedContacts;
import android.provider.ContactsContract.Directory;
import android.text.TextUtils;

import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.database.DatabaseManager;
import com.pririvan.totalk.database.DbSchema;
import com.pririvan.totalk.util.Logger;
import com.pririvan.totalk.util.Permissions;
import com.pririvan.totalk.util.PinyinUtils;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 更新联系人到本地SQLite数据库
 */
class ContactUpdateTask implements Runnable {

    /**
     * Both fields are static: the flag turns away overlapping runs from any instance, and the lock
     * serializes the database work.
     */
    private static final AtomicBoolean inUpdate = new AtomicBoolean(false);
    private static final Object LOCK = new Object();

    private final Context context;

    ContactUpdateTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void run() {
        // Checked before the flag is taken, so a run without permission never blocks other runs.
        if (!Permissions.hasContactsPermission(this.context)) {
            Logger.error("Contact update can not start, need permission.");
            return;
        }

        // A second run that overlaps returns at once; it is neither queued nor retried.
        if (!inUpdate.compareAndSet(false, true)) {
            // Only allow one instance of this task to run at a time.
            Logger.warn("Contact is updating, sInUpdate:" + inUpdate);
            return;
        }

        Logger.info("Contact update start, sInUpdate:" + inUpdate);
        try {
            updateContacts();
        } catch (Exception e) {
            Logger.error("Update contact database error", e);
        } finally {
            // Reset in finally, so an exception cannot leave later updates blocked.
            inUpdate.getAndSet(false);
        }
    }

    private void updateContacts() {
        SQLiteDatabase db = DatabaseManager.getDatabaseHelper(context).getWritableDatabase();

        synchronized (LOCK) {
            Logger.debug("Starting to update database");
            long lastUpdate = AppConfig.getInstance().getLastContactUpdateMillis();
            String lastUpdateMillis = String.valueOf(lastUpdate);
            // Taken once, before any query. It stamps every inserted row and becomes the new mark.
            // Example: with mark 1000 and a run starting at 5000, a contact edited at 3000 is
            // deleted and reinserted with last_update_time 5000, and the mark becomes 5000.
            Long currentMillis = System.currentTimeMillis();

            Logger.debug("lastUpdateMillis:" + lastUpdateMillis + ", currentMillis:" + currentMillis);

            // Remove deleted contacts according to the device's delete log.
            removeDeletedContacts(db, lastUpdateMillis);

            // Drop rows written after the last recorded update; they are inserted again below.
            deleteStaleEntries(db, lastUpdateMillis);
            Logger.debug("Finished deleting deleted entries");

            // Drop rows of contacts changed since the last update; they are inserted again below.
            if (!lastUpdateMillis.equals("0")) {
                // With mark "0", deleteStaleEntries has already removed every row stamped after 0,
                // so this per-contact pass is skipped.
                removeUpdatedContacts(db, lastUpdateMillis);
                Logger.debug("Finished deleting entries belonging to updated contacts");
            }
            int updateCount = insertUpdatedContacts(db, lastUpdateMillis, currentMillis);
            Logger.debug("Finished insert updated Contacts, count:" + updateCount);

            int phoneCount = insertUpdatedPhones(db, lastUpdateMillis, currentMillis);
            Logger.debug("Finished insert updated Phones, count:" + phoneCount);

            // If nothing was inserted, the old mark stays, and the next run queries from that same
            // point.
            if (updateCount > 0 || phoneCount > 0) {
                AppConfig.getInstance().setLastContactUpdateMillis(currentMillis);
            }

            // Broadcast that an update happened
            context.getContentResolver()
                   .notifyChange(DbSchema.contactUpdatedUri, null, false);

            Logger.debug("Contact update duration:" + (System.currentTimeMillis() - currentMillis));
        } // end synchronized
    }

    /**
     * Reads the provider's deleted-contacts log for entries newer than the mark and removes those
     * contact ids from both tables. A null cursor skips this step.
     */
    private void removeDeletedContacts(SQLiteDatabase db, String sinceMillis) {
        // Get a list of all the contact_ids of contacts who have been deleted since the last
        // time we ran this operation
        String[] projection = { DeletedContacts.CONTACT_ID, DeletedContacts.CONTACT_DELETED_TIMESTAMP };
        final ContentResolver contentResolver = context.getContentResolver();
        String selection = DeletedContacts.CONTACT_DELETED_TIMESTAMP + " > ?";
        Cursor c = contentResolver.query(DeletedContacts.CONTENT_URI, projection, selection, new String[]{sinceMillis}, null);
        if (c == null) {
            Logger.error("removeDeletedContacts query received null for cursor");
            return;
        }

        // All deletes commit together. The cursor is closed and the transaction ended in finally,
        // even when a delete throws.
        db.beginTransaction();
        try {
            while (c.moveToNext()) {
                Long deletedId = c.getLong(0);
                // Remove these from the contact and phone tables
                db.delete("contact", "contact_id=" + deletedId, null);
                db.delete("phone", "contact_id=" + deletedId, null);
            }
            db.setTransactionSuccessful();
        } finally {
            c.close();
            db.endTransaction();
        }
    }

    /**
     * Rows stamped after the mark come from a run that inserted but did not record its mark.
     * Removing them keeps the reinsert below from adding them twice. sinceMillis is the text of a
     * long, which is why it can be joined into the clause.
     */
    private void deleteStaleEntries(SQLiteDatabase db, String sinceMillis) {
        db.delete("contact", "last_update_time > " + sinceMillis, null);
        db.delete("phone", "last_update_time > " + sinceMillis, null);
    }

    /**
     * Finds contacts still present whose provider timestamp is newer than the mark and drops their
     * rows, so the inserts below rebuild them from current data.
     */
    private void removeUpdatedContacts(SQLiteDatabase db, String sinceMillis) {
        // Get a list of all the contact_ids of contacts who have been updated since the last
        // time we ran this operation
        String[] projection = { Contacts._ID };
        final ContentResolver contentResolver = context.getContentResolver();
        String selection = Contacts.CONTACT_LAST_UPDATED_TIMESTAMP + " > ?";
        Cursor c = contentResolver.query(Contacts.CONTENT_URI, projection, selection, new String[]{sinceMillis}, null);
        if (c == null) {
            Logger.error("removeUpdatedContacts query received null for cursor");
            return;
        }

        db.beginTransaction();
        try {
            c.moveToPosition(-1);
            while (c.moveToNext()) {
                Long updatedId = c.getLong(0);
                // Remove these from the contact and phone tables
                db.delete("contact", "contact_id=" + updatedId, null);
                db.delete("phone", "contact_id=" + updatedId, null);
            }
            db.setTransactionSuccessful();
        } finally {
            c.close();
            db.endTransaction();
        }
    }


    /**
     * Inserts one contact row per changed contact from the default directory, with an empty
     * number, and returns how many rows the query matched.
     */
    private int insertUpdatedContacts(SQLiteDatabase db, String sinceMillis, Long updatedTimeMillis) {
        final ContentResolver contentResolver = context.getContentResolver();
        Uri contactUri = Contacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(
                        ContactsContract.DIRECTORY_PARAM_KEY,
                        String.valueOf(Directory.DEFAULT)).build();


        String[] projection = new String[] {
                Contacts._ID,
                Contacts.DISPLAY_NAME,
                Contacts.LOOKUP_KEY,
                Contacts.PHOTO_ID
        };

        // Contacts whose lookup key is 1000 characters or longer are skipped by both insert
        // queries.
        String selection = Contacts.CONTACT_LAST_UPDATED_TIMESTAMP + " > ? " +
                "AND length(" + Contacts.LOOKUP_KEY + ") < 1000";

        final Cursor c = contentResolver.query(contactUri, projection, selection, new String[]{sinceMillis}, null);
        if (c == null) {
            Logger.error("updateContact query received null for cursor");
            return 0;
        }
        int updatedContacts = c.getCount();

        db.beginTransaction();
        try {
            // The statement is compiled once and reused for every row; bindContactRow clears the
            // old bindings before binding new ones.
            SQLiteStatement insert = db.compileStatement("INSERT INTO contact (contact_id, display_name, lookup_key, photo_id, number, qp, jp, qp_num, jp_num, initial, last_update_time)  VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            try {
                c.moveToPosition(-1);
                while(c.moveToNext()) {
                    Long contactId = c.getLong(0);
                    String displayName = c.getString(1);
                    String lookupKey = c.getString(2);
                    Long photoId = c.getLong(3);
                    bindContactRow(insert, contactId, displayName, lookupKey, photoId, "", updatedTimeMillis);
                }
            } finally {
                insert.close();
            }
            db.setTransactionSuccessful();
        } finally {
            c.close();
            db.endTransaction();
        }
        return updatedContacts;
    }


    /**
     * Works like insertUpdatedContacts but reads phone data rows, so a contact with two numbers
     * gives two phone rows. The count returned is of numbers, not contacts.
     */
    private int insertUpdatedPhones(SQLiteDatabase db, String sinceMillis, Long updatedTimeMillis) {
        final ContentResolver contentResolver = context.getContentResolver();
        Uri contactUri = Phone.CONTENT_URI.buildUpon()
                .appendQueryParameter(
                        ContactsContract.DIRECTORY_PARAM_KEY,
                        String.valueOf(Directory.DEFAULT)).build();

        String[] projection = new String[] {
                Phone.CONTACT_ID,
                Phone.DISPLAY_NAME,
                Phone.LOOKUP_KEY,
                Phone.PHOTO_ID,
                Phone.NUMBER
        };

        // Filters on the owning contact's update time, so a contact's numbers are refreshed
        // whenever that contact changes.
        String selection = Contacts.CONTACT_LAST_UPDATED_TIMESTAMP + " > ? " +
                "AND length(" + Contacts.LOOKUP_KEY + ") < 1000";

        final Cursor d = contentResolver.query(contactUri, projection, selection, new String[]{sinceMillis}, null);
        if (d == null) {
            Logger.error("insertUpdatedPhones query received null for cursor");
            return 0;
        }

        int updatedContacts = d.getCount();
        db.beginTransaction();
        try {
            SQLiteStatement insert = db.compileStatement("INSERT INTO phone (contact_id, display_name, lookup_key, photo_id, number, qp, jp, qp_num, jp_num, initial, last_update_time)  VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            try {
                d.moveToPosition(-1);
                while(d.moveToNext()) {
                    Long contactId  = d.getLong(0);
                    String displayName = d.getString(1);
                    String lookupKey  = d.getString(2);
                    Long photoId = d.getLong(3);
                    String number = d.getString(4);
                    bindContactRow(insert, contactId, displayName, lookupKey, photoId, number, updatedTimeMillis);
                }
            } finally {
                insert.close();
            }
            db.setTransactionSuccessful();
        } finally {
            d.close();
            db.endTransaction();
        }
        return updatedContacts;
    }

    /**
     * Binds one row and executes it. The number loses all whitespace and then all ASCII
     * punctuation, so "(010) 1234-5678" is stored as "01012345678".
     */
    private void bindContactRow(SQLiteStatement insert, long contactId,
                                String displayName, String lookupKey, long photoId,
                                String number, Long updatedTimeMillis) {
        if (number != null) {
            number = number.replaceAll("\\s*", "").replaceAll("\\p{Punct}", "");
        }

        insert.clearBindings();
        insert.bindLong(1, contactId);                          // contact_id
        insert.bindString(2, displayName == null? "" : displayName); // display_name
        // lookupKey must not be null: bindString rejects null, and the whole insert transaction
        // would roll back.
        insert.bindString(3, lookupKey);                        // lookup_key
        insert.bindLong(4, photoId);                            // photo_id
        insert.bindString(5, number == null? "" : number);   // number
        // Stay empty when the name is null or empty, so such rows get empty search keys.
        String qp = "", jp = "", qpNum = "", jpNum = "", initial = "";
        if (!TextUtils.isEmpty(displayName)) {
            // Spaces are stripped before conversion. Element 0 is stored as qp and element 1 as
            // jp, each gets a T9 digit code, and the initial comes from qp.
            String displayNameFilter = displayName.replace(" ", "");
            String[] pinyin = PinyinUtils.getPinyinAndInitials(displayNameFilter);
            qp = pinyin[0];
            jp = pinyin[1];
            qpNum = PinyinUtils.getT9Code(qp);
            jpNum = PinyinUtils.getT9Code(jp);
            initial = PinyinUtils.getFirstLetter(qp);
        }

        insert.bindString(6, qp);
        insert.bindString(7, jp);
        insert.bindString(8, qpNum);
        insert.bindString(9, jpNum);
        insert.bindString(10, initial);

        // Every row of a run gets the same stamp, the run's start time.
        insert.bindLong(11, updatedTimeMillis);                        // last_update_time
        insert.executeInsert();
    }


    /**
     * User has the option to not allow us to read their contacts and this can change.
     */
    private boolean isContactsOpAllowed(Context context) {
        // 4: app op code of reading contacts
        return checkAppOp(context, 4);
    }

    /**
     * Calls the hidden AppOpsManager.checkOp(int, int, String) by reflection for this package and
     * the calling uid. Only MODE_ALLOWED gives true, and any reflection failure also gives false.
     */
    private boolean checkAppOp(Context context, int appOp) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode;
        try {
            Method checkOpMethod = AppOpsManager.class.getDeclaredMethod("checkOp", int.class, int.class, String.class);
            mode = (Integer) checkOpMethod.invoke(appOps, appOp, Binder.getCallingUid(), context.getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            Logger.info("checkOps error", e);
            return false;
        }
    }
}
