package com.pririvan.totalk.database;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.util.PermissionRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the phone numbers of a contact and the call logs of a number.
 */
public class PhoneLoader extends ListBaseLoader<Cursor> {

    /**
     * The result list always has two slots: 0 holds the phone number cursor for the lookup key, 1
     * holds the call log cursor for the number. A slot is null when its key or number is empty.
     */
    private final String mLookupKey;
    private final String mNumber;


    public PhoneLoader(Context context, String number, String lookupKey) {
        super(context);
        mNumber = number;
        mLookupKey =lookupKey;
    }

    /**
     * This is where the bulk of our work is done.  This function is
     * called in a background thread and should generate a new set of data
     * to be published by the loader.
     */
    @Override
    public List<Cursor> loadInBackground() {
        // Without contacts permission the loader returns null instead of a two-slot list.
        if (!PermissionRequest.hasContactsPermission(getContext())) {
            AppLogger.error("Need permission: android.permission.READ_CONTACTS");
            return null;
        }
        /*
         * 1. contact phones
         * 2. call logs
         */
        List<Cursor> list = new ArrayList<>(2);
        //query user contact
        if (!TextUtils.isEmpty(mLookupKey)) {
            Uri phoneUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            String[] mProjection = {
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
            };
            // The lookup key is bound as a selection argument, not concatenated into the clause.
            String mSelectionClause = ContactsContract.Data.LOOKUP_KEY + "=?";
            String[] mSelectionArgs = {String.valueOf(mLookupKey)};
            list.add(0, getContext().getContentResolver().query(
                    phoneUri, mProjection, mSelectionClause, mSelectionArgs, null));
        } else {
            list.add(0,null);
        }
        //query call logs by number
        if (TextUtils.isEmpty(mNumber)) {
            list.add(1, null);
        } else {
            list.add(1, MessageStore.getInstance(getContext()).queryCallLogsByNumber(mNumber));
        }

        tempList = list;
        return list;
    }
}
