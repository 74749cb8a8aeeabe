/*
 * AsyncTaskLoader base that keeps the last delivered cursor and hands it back on restart. It
 * closes any cursor that is replaced, cancelled or still held after reset, so subclasses only
 * supply loadInBackground.
 */
package com.pririvan.totalk.database;

import android.content.Context;
import android.database.Cursor;
import androidx.loader.content.AsyncTaskLoader;

abstract class CursorLoaderBase extends AsyncTaskLoader {
	protected Cursor cursor;

	public void cancelCursor(Cursor cc) {
		super.onCanceled(cc);
		closeCursor(cc);
	}

	private void closeCursor(Cursor c) {
		if (c != null)
			c.close();
	}

	@Override
	public void deliverResult(Object data) {
		Cursor cursor = (Cursor) data;
		swapCursor(cursor);

	}

	public CursorLoaderBase(Context context) {
		super(context);
	}

	/**
	 * After reset the new cursor is closed and dropped. Otherwise it is stored, delivered if the
	 * loader is started, and the previous cursor is closed only when it is a different object,
	 * since closing the same one would break the cursor just delivered.
	 */
	public void swapCursor(Cursor newCursor) {
		if (isReset()) {
			closeCursor(newCursor);
			return;
		}
		Cursor oldCursor = cursor;
		cursor = newCursor;
		if (isStarted())
			super.deliverResult(newCursor);
		if (oldCursor != null && oldCursor != newCursor) {
			closeCursor(oldCursor);
		}
	}

	/**
	 * Redelivers the cached cursor and forces a load only when none exists; content changes do not
	 * trigger a reload here.
	 */
	@Override
	protected void onStartLoading() {
		if (cursor != null)
			swapCursor(cursor);
		if (cursor == null)
			forceLoad();
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		onStopLoading();

		if (cursor != null) {
			closeCursor(cursor);
			cursor = null;
		}

	}

	/**
	 * A result that finishes after cancellation is closed, so it does not leak.
	 */
	@Override
	public void onCanceled(Object data) {
		Cursor cc = (Cursor) data;
		cancelCursor(cc);

	}

}
