package com.pririvan.totalk.database;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Owns the last delivered cursor. A cursor is closed when it is replaced, when the loader is
 * reset, or when its load is cancelled.
 */
abstract class CursorBaseLoader extends AsyncTaskLoader<Cursor> {
    protected Cursor mCursor;

    public CursorBaseLoader(Context context) {
        super(context);
    }

    private void releaseResources(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        // Ensure the loader is stopped
        onStopLoading();

        if (mCursor != null) {
            releaseResources(mCursor);
            mCursor = null;
        }
    }

    @Override
    protected void onStartLoading() {
        // A cached cursor is delivered again without a new query. A load runs only when nothing is
        // cached.
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        if (mCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // The Loader is in a stopped state, so we should attempt to cancel the
        // current load (if there is one).
        cancelLoad();
    }

    @Override
    public void deliverResult(Cursor cursor) {
        if (isReset()) {
            // An asynchronous query came in while the loader is reset
            releaseResources(cursor);
            return;
        }
        // The new cursor is delivered before the old one is closed, so the consumer never holds a
        // closed cursor.
        Cursor oldCursor = mCursor;
        mCursor = cursor;

        if (isStarted()) {
            super.deliverResult(cursor);
        }

        // The identity check stops the loader from closing the cursor it has just delivered.
        if (oldCursor != null && oldCursor != cursor) {
            releaseResources(oldCursor);
        }
    }

    @Override
    public void onCanceled(Cursor cursor) {
        super.onCanceled(cursor);
        releaseResources(cursor);
    }
}
