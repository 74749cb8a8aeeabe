/*
 * Static helpers over the database helper returned by CoreDbOpenHelper.getInstance. One creates
 * the tables on the writable database and then clears the ad addresses, and two empty the contact
 * and phone tables. resetDatabase also closes the helper instance and the database handle.
 * clearTables instead resets the stored last contact update time to 0 and notifies observers of
 * contactUpdatedUri.
 */
package com.pririvan.totalk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pririvan.totalk.ad.AdMessageHandler;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.util.AppLogger;

public class DatabaseManager {

    public static CoreDbOpenHelper getDatabaseHelper(Context context) {
        return CoreDbOpenHelper.getInstance(context);
    }

    public static void upgradeDatabase(Context context) {
        // Both calls fetch the helper through getInstance, and createTables then runs on the
        // writable database of the helper the second call returns.
        getDatabaseHelper(context).createTables(getDatabaseHelper(context).getWritableDatabase());
        AdMessageHandler.clearAdAddresses(context);
    }

    public static void resetDatabase(Context context) {
        SQLiteDatabase db = null;
        try {
            db = getDatabaseHelper(context).getWritableDatabase();
            // The where clause _id>0 matches every row with a positive id; delete returns the
            // number of rows removed, which is logged below.
            int contactCount = db.delete(DatabaseSchema.TableNames.contactTable, "_id>0", null);
            AppLogger.debug("Clear table Contact result:" + contactCount);
            int phoneCount = db.delete(DatabaseSchema.TableNames.phoneTable, "_id>0", null);
            AppLogger.debug("Clear table Phone result:" + phoneCount);

            // closeInstance is reached only when both deletes succeed; a failure jumps to the
            // catch and skips it.
            CoreDbOpenHelper.getInstance(context).closeInstance();
        } catch (Exception e) {
            AppLogger.error("Clear tables error", e);
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    public static void clearTables(Context context) {
        try {
            SQLiteDatabase db = getDatabaseHelper(context).getWritableDatabase();
            int contactCount = db.delete(DatabaseSchema.TableNames.contactTable, "_id>0", null);
            AppLogger.debug("Clear table Contact result:" + contactCount);
            int phoneCount = db.delete(DatabaseSchema.TableNames.phoneTable, "_id>0", null);
            AppLogger.debug("Clear table Phone result:" + phoneCount);
            // A stored time of 0 marks the contacts as never updated; the notifyChange below
            // passes no observer and false for syncToNetwork.
            AppConfig.getInstance().setLastContactUpdateMillis(0);

            context.getContentResolver().notifyChange(DatabaseSchema
                    .contactUpdatedUri, null, false);
        } catch (Exception e) {
            // Any failure is only logged, so callers get no signal and the notification is
            // skipped.
            AppLogger.error("Clear tables error", e);
        }
    }
}
