package com.pririvan.totalk.data;

import android.content.Context;

/**
 * Hands out the one DbHelper of the process, built on the application context.
 */
public class DbHelperFactory {
    private static DbHelper helper;

    public static synchronized DbHelper getHelper(Context context) {
        if (helper == null) {
            helper = new DbHelper(context.getApplicationContext());
        }
        return helper;
    }
}
