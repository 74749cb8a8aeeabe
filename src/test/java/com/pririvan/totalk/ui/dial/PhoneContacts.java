/*
 * Serves a small address book at the contacts authority for Robolectric tests. `install` fills a
 * static name-to-number map and registers this provider, and each `query` then builds a
 * `MatrixCursor` with exactly the caller's projection. Deleted-contacts queries get no rows. Phone
 * lookups keep only contacts whose number's digits equal the digits of the last path segment, and
 * a `lookup=` selection keeps only the contact with that generated key. Each contact's id and
 * lookup key follow its position in the map's iteration, counting from 1. Inserts, updates and
 * deletes change nothing.
 */
package com.pririvan.totalk.ui.dial;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

/**
 * The phone's address book for the tests (the device's contacts provider): one contact per
 * number, answering the contacts, phones and deleted-contacts queries by column name.
 */
public class PhoneContacts extends ContentProvider {

    /**
     * Static, so the provider instance Robolectric creates sees what `install` stored; it stays
     * shared across tests until the next `install`. Keyed by name, so a repeated name keeps only
     * its last number.
     */
    private static final Map<String, String> NUMBERS = new HashMap<>();

    /** Installs the address book on the test phone with the given name/number pairs. */
    public static void install(String... nameNumber) {
        // Clears the previous install's contacts first; otherwise an earlier test's contacts would
        // still answer queries.
        NUMBERS.clear();
        // Arguments are read as name, number pairs; an odd count makes the last name's
        // `nameNumber[i + 1]` throw `ArrayIndexOutOfBoundsException`.
        for (int i = 0; i < nameNumber.length; i += 2) {
            NUMBERS.put(nameNumber[i], nameNumber[i + 1]);
        }
        // Registered after the map is filled, so the first query already finds every contact.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // Queries on deleted contacts always get an empty cursor with the asked-for columns.
        if (uri.getPath() != null && uri.getPath().contains("deleted_contacts")) {
            return cursor;
        }
        // A phone lookup names the number as the last path segment.
        String lookupNumber = uri.getPath() != null && uri.getPath().contains("phone_lookup")
                ? uri.getLastPathSegment().replaceAll("[^0-9]", "") : null;
        // The counter advances for every entry before any filter runs, so the ids stay tied to map
        // position rather than to matches: the second entry is always id 2 with key "lookup2".
        int id = 0;
        for (Map.Entry<String, String> contact : NUMBERS.entrySet()) {
            id++;
            String lookup = "lookup" + id;
            // Only a selection that starts with "lookup=" filters by key, and it reads
            // `selectionArgs[0]`; any other selection is ignored and every contact is returned.
            if (selection != null && selection.startsWith("lookup=") && !lookup.equals(selectionArgs[0])) {
                continue;
            }
            // Both sides are reduced to digits, so "202-555-0143" matches a lookup of
            // "2025550143". A stored "+1 202 555 0143" becomes "12025550143" and would not match
            // it.
            if (lookupNumber != null && !contact.getValue().replaceAll("[^0-9]", "").equals(lookupNumber)) {
                continue;
            }
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case "display_name":
                        row[i] = contact.getKey();
                        break;
                    case "lookup":
                        row[i] = lookup;
                        break;
                    case "data1":
                        row[i] = contact.getValue();
                        break;
                    case "photo_id":
                        row[i] = 0;
                        break;
                    // Any column not named above, ids among them, gets the contact's counter
                    // value.
                    default:
                        row[i] = id;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Writes are accepted but change nothing; the book changes only through `install`.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
