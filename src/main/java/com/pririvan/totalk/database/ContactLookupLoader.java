/*
 * Loads, off the main thread, a two-slot list of cursors for one contact. Slot 0 holds the
 * contact's phone numbers from the system contacts provider, found by lookup key. Slot 1 holds
 * this app's own call-log rows for the number.
 */
package com.pririvan.totalk.database;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.pririvan.totalk.util.Logger;
import com.pririvan.totalk.util.Permissions;

import java.util.ArrayList;
import java.util.List;

public class ContactLookupLoader extends ListLoaderBase {

    private final String number;
    private final String lookupKey;

    public ContactLookupLoader(Context context, String number, String lookupKey) {
        super(context);
        this.number = number;
        this.lookupKey = lookupKey;
    }

    @Override
    public List<Cursor> loadInBackground() {
        return loadCursors();
    }

    @Override
    public List<Cursor> loadCursors() {
        // Without READ_CONTACTS the result is null rather than a list with null slots, so callers
        // must handle both shapes.
        if (!Permissions.hasContactsPermission(getContext())) {
            Logger.error("Need permission: " + android.Manifest.permission.READ_CONTACTS);
            return null;
        }

        // Slots are positional: index 0 is contact numbers and index 1 is call logs, and an empty
        // input leaves a null in its slot so the indexes stay fixed.
        List list = new ArrayList<Cursor>(2);
        if (!TextUtils.isEmpty(lookupKey)) {
            list.add(0, getContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{"data1"}, "lookup=?",
                    new String[]{String.valueOf(lookupKey)}, null));
        } else {
            list.add(0, null);
        }

        if (TextUtils.isEmpty(number)) {
            list.add(1, null);
        } else {
            // The call-log match is a suffix LIKE, so number "5551234" also matches a stored
            // "+15551234".
            list.add(1, MessageDatabase.getInstance(getContext()).queryCallLogsByNumber(number));
        }
        cursors = list;
        return list;
    }
}
