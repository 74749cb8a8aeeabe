/*
 * ContentProvider whose only real job is to capture a Context. When the framework creates it,
 * onCreate stores getContext() in a static field, and get() hands that Context to helpers such as
 * AdvertisingIdHelper and NetworkHelper. The query, insert, update, delete and getType methods are
 * stubs that return 0 or null.
 */
package com.pririvan.tkmob.core;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

/**
 * A {@link ContentProvider} that keeps the {@code #getContext()} it receives when the framework creates it.
 */
@Keep
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class TkMobProvider extends ContentProvider {
    @SuppressLint("StaticFieldLeak")
    private static Context sContext;

    /**
     * Returns null until onCreate has run, so the helpers in this library check for null before
     * using it.
     */
    public static Context get() {
        return sContext;
    }

    @Override
    public boolean onCreate() {
        sContext = getContext();
        // Returning true reports that the provider loaded successfully.
        return true;
    }

    /**
     * No data is kept, so this and the other data methods do nothing.
     */
    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues contentValues) {
        return null;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return null;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues contentValues, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }
}
