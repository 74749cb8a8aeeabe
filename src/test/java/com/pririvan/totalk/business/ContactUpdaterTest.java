package com.pririvan.totalk.business;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;

import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.database.DatabaseManager;
import com.pririvan.totalk.testing.DeviceTestBase;
import com.pririvan.totalk.ui.dial.PhoneContacts;

import org.junit.Test;

/**
 * Contact sync (as MainActivity starts it): the phone's contacts are copied into the local
 * contact and phone tables with their number cleaned, and the next sync asks only for contacts
 * changed since this one.
 */
public class ContactUpdaterTest extends DeviceTestBase {

    @Test
    public void copiesThePhonesContactsOnce() {
        signIn("contacts1");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        PhoneContacts.install("Ada Lovelace", "+1 555-0100");
        long started = System.currentTimeMillis();

        MessageTaskExecutor.startContactUpdate(app);
        until(() -> phones() == 1 ? true : null);
        try (Cursor phone = DatabaseManager.getDatabaseHelper(app).getReadableDatabase()
                .rawQuery("SELECT display_name, number FROM phone", null)) {
            phone.moveToFirst();
            assertEquals("Ada Lovelace", phone.getString(0));
            assertEquals("15550100", phone.getString(1));
        }

        // The next sync asks only for contacts changed after this one.
        until(() -> AppConfig.getInstance().getLastContactUpdateMillis() >= started ? true : null);
    }

    private int phones() {
        try (Cursor count = DatabaseManager.getDatabaseHelper(app).getReadableDatabase()
                .rawQuery("SELECT count(*) FROM phone", null)) {
            count.moveToFirst();
            return count.getInt(0);
        }
    }
}
