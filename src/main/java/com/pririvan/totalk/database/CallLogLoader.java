/*
 * Background loader that returns the cursor from MessageStore.queryAllCallLogs. CursorBaseLoader
 * handles caching, delivering and closing that cursor.
 */
package com.pririvan.totalk.database;

import android.content.Context;
import android.database.Cursor;

import com.pririvan.totalk.util.AppLogger;

public class CallLogLoader extends CursorBaseLoader {

    public CallLogLoader(Context context) {
        super(context);
    }

    @Override
    public Cursor loadInBackground() {    // queryAllCallLogs
        Cursor cursor = null;
        // Any failure is logged and a null cursor is delivered, so consumers must handle null.
        try {
            cursor = MessageStore.getInstance(getContext()).queryAllCallLogs();
        } catch (Exception e) {
            AppLogger.error("CallLogLoader loadInBackground ==> " + e);
        }
        return cursor;
    }
}
