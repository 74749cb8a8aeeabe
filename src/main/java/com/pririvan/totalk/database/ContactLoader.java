/*
 * Background loader for the contact list. It chooses a ContactsDao query based on the filter text
 * and returns the resulting cursor. Without READ_CONTACTS permission it returns null. For an
 * unfiltered load it also builds a map from each initial to its first row, for jumping through an
 * alphabet index. The map belongs to the loader and is reused across loads.
 */
package com.pririvan.totalk.database;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.pririvan.totalk.App;
import com.pririvan.totalk.util.HighlightUtils;
import com.pririvan.totalk.util.AppLogger;
import com.hjq.permissions.XXPermissions;

import java.util.HashMap;

public class ContactLoader extends CursorBaseLoader {
    private String mFilter;
    private HashMap<String, Integer> mAlphaIndex;
    /**
     * False unless the three-argument constructor sets it; it is read only for unfiltered loads.
     */
    private boolean needAllPhone;

    public ContactLoader(Context context, String filter) {
        super(context);
        mFilter = filter;
        mAlphaIndex = new HashMap<String, Integer>();
    }

    /**
     * Records each initial at the row where it first appears in a run. Rows must already be
     * grouped by initial. For initials A, A, B, B, B, C the map becomes {A:0, B:2, C:5}. If an
     * initial appears again after a gap, its later position overwrites the earlier one. The loop
     * leaves the cursor on its last row.
     */
    private void initAlphaIndex(Cursor cursor) {
        mAlphaIndex.clear();
        int count = cursor.getCount();
        // The single-space seed means the first row is always recorded unless its own initial is a
        // space.
        String preInitial = " ";
        for (int i = 0; i < count; i++) {
            cursor.moveToPosition(i);
            String curInitial = cursor.getString(cursor.getColumnIndex("initial"));
            if (!preInitial.equals(curInitial)) {
                mAlphaIndex.put(curInitial, i);
            }
            preInitial = curInitial;
        }
    }

    /**
     * Returns the same map instance that the next unfiltered load clears and refills.
     */
    public HashMap<String, Integer> getAlphaIndex() {
        return mAlphaIndex;
    }

    @Override
    public Cursor loadInBackground() {
        // When XXPermissions.isGranted returns false for READ_CONTACTS, no query runs and null is
        // delivered.
        if (!XXPermissions.isGranted(App.instance(), "android.permission.READ_CONTACTS")){
            return null;
        }

        Cursor cursor = null;
        try {
            AppLogger.debug("load peoples, filter:" + mFilter);
            // Only this branch refreshes the alpha index; filtered searches keep the map from the
            // last unfiltered load. A null cursor fails inside initAlphaIndex, the error is caught
            // below, and null is returned.
            if (TextUtils.isEmpty(mFilter)) {
                cursor = needAllPhone ? ContactsDao.getInstance(getContext()).queryAllPhones() :
                        ContactsDao.getInstance(getContext()).queryContacts();
                initAlphaIndex(cursor);
            } else if (HighlightUtils.isLowercaseAlpha(mFilter)) {
                AppLogger.debug("========= matcherLetter");
                cursor = ContactsDao.getInstance(getContext()).searchByPinyin(mFilter);
            } else if ((mFilter.startsWith("+") && mFilter.length() == 1) || HighlightUtils.isNumeric(mFilter.replace("+", ""))) {
                AppLogger.debug("========= matchContactsByNumber");
                cursor = ContactsDao.getInstance(getContext()).searchByNumberLike(mFilter);
            } else {
                AppLogger.debug("========= matchContactsByName");
                cursor = ContactsDao.getInstance(getContext()).searchByName(mFilter);
            }
        } catch (Exception e) {
            AppLogger.warn("ContactLoader load error:" + e.getMessage());
        }
        return cursor;
    }

    /**
     * Same as the two-argument constructor, but lets an unfiltered load query all phones instead
     * of contacts.
     */
    public ContactLoader(Context context, String filter, boolean needAllPhone) {
        super(context);
        mFilter = filter;
        this.needAllPhone = needAllPhone;
        mAlphaIndex = new HashMap<String, Integer>();
    }
}
