/*
 * Dialpad search loader that returns contacts whose number matches the typed digits, followed by
 * two fixed action rows, "create new contact" and "add to contact". These rows are built once, in
 * the constructor, from string resources. CursorBaseLoader delivers and closes the merged cursor.
 */
package com.pririvan.totalk.database;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.text.TextUtils;

import com.pririvan.totalk.R;
import com.pririvan.totalk.util.AppLogger;

public class DialpadLoader extends CursorBaseLoader {
    /**
     * Negative ids let consumers tell the action rows apart from real contact rows.
     */
    public static final int ID_CREATE_NEW_CONTACT = -2;
    public static final int ID_ADD_TO_CONTACT = -4;

    private String mFilter;

    private final Object[] rowAddNewContact;
    private final Object[] rowAddToExistContact;

    public DialpadLoader(Context context, String filter) {
        super(context);
        mFilter = filter;

        String labelAddContact = context.getString(R.string.create_new_contact);
        String labelAddNumToContacts = context.getString(R.string.add_to_contact);

        rowAddNewContact = buildSpecialRow(ID_CREATE_NEW_CONTACT, labelAddContact);
        rowAddToExistContact = buildSpecialRow(ID_ADD_TO_CONTACT, labelAddNumToContacts);
    }

    /**
     * The row must supply one value per column of ContactsDao.PROJECTION, in the same order; here
     * that is twelve values. Only the id and the label in the third column carry meaning; the rest
     * are zeros or empty strings.
     */
    private Object[] buildSpecialRow(int id, String label) {
        return new Object[]{
                id,
                0,
                label,
                "",
                0,
                "",
                "",
                "",
                "",
                "",
                "",
                0
        };
    }


    private Cursor getAddContactRows() {
        // The capacity of 2 matches the two action rows added next.
        MatrixCursor specialRows = new MatrixCursor(ContactsDao.PROJECTION, 2);
        specialRows.addRow(rowAddNewContact);
        specialRows.addRow(rowAddToExistContact);
        return specialRows;
    }

    @Override
    public Cursor loadInBackground() {
        if (TextUtils.isEmpty(mFilter)) {
            // do not return special options when filter is empty.
            return null;
        }

        try {
            // Contact matches come first and the two action rows always follow them.
            Cursor mergeCursor = new MergeCursor(new Cursor[]{
                    ContactsDao.getInstance(getContext()).searchByNumber(mFilter),
                    getAddContactRows()});
            return mergeCursor;
        } catch (Exception e) {
            AppLogger.warn("DialpadLoader load error:" + e.getMessage());
            return null;
        }
    }
}
