package com.pririvan.totalk.business;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.database.DatabaseManager;
import com.pririvan.totalk.testing.DeviceTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Contact sync (as MainActivity starts it): the phone's contacts are copied into the local
 * contact and phone tables with their number cleaned, and the next sync
 * asks only for contacts changed since.
 */
public class ContactUpdaterTest extends DeviceTestBase {

    /** The phone's contacts provider: one contact with one number, changed at {@link #CHANGED}. */
    public static class PhoneContacts extends ContentProvider {
        static final long CHANGED = 1_700_000_000_000L;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            boolean changed = args == null || CHANGED > Long.parseLong(args[0]);
            String path = uri.getPath();
            if (changed && path.equals("/contacts")) {
                cursor.addRow(row(projection, 7L, "Ada Lovelace", "lookup-7", 0L, null));
            } else if (changed && path.equals("/data/phones")) {
                cursor.addRow(row(projection, 7L, "Ada Lovelace", "lookup-7", 0L, "+1 555-0100"));
            }
            return cursor;
        }

        private static Object[] row(String[] projection, Object... values) {
            return projection.length == values.length ? values : java.util.Arrays.copyOf(values, projection.length);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void copiesThePhonesContactsOnce() {
        signIn("contacts1");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        Robolectric.buildContentProvider(PhoneContacts.class).create(info);

        MessageTaskExecutor.startContactUpdate(app);
        until(() -> phones() == 1 ? true : null);
        try (Cursor phone = DatabaseManager.getDatabaseHelper(app).getReadableDatabase()
                .rawQuery("SELECT display_name, number FROM phone", null)) {
            phone.moveToFirst();
            assertEquals("Ada Lovelace", phone.getString(0));
            assertEquals("15550100", phone.getString(1));
        }

        // The next sync asks only for contacts changed after this one.
        until(() -> AppConfig.getInstance().getLastContactUpdateMillis() > PhoneContacts.CHANGED ? true : null);
    }

    private int phones() {
        try (Cursor count = DatabaseManager.getDatabaseHelper(app).getReadableDatabase()
                .rawQuery("SELECT count(*) FROM phone", null)) {
            count.moveToFirst();
            return count.getInt(0);
        }
    }
}
