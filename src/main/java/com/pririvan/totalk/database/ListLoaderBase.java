/*
 * List counterpart of CursorLoaderBase. It keeps the last list, redelivers it on start, and
 * reloads when there is no list or the content-changed flag is set. Lists need no closing, so
 * cancel and reset only drop the reference.
 */
package com.pririvan.totalk.database;

import android.content.Context;
import androidx.loader.content.AsyncTaskLoader;

import java.util.List;

abstract class ListLoaderBase<E> extends AsyncTaskLoader {
    protected List<E> list;

    public void releaseData(List<E> listData) {
        super.onCanceled(listData);

        list = null;
    }

    /**
     * Unchecked cast: loadInBackground must return a List of E.
     */
    @Override
    public void deliverResult(Object data) {
        swapData((List<E>) data);

    }

    ListLoaderBase(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        if (list != null) {
            swapData(list);
        }
        // takeContentChanged also clears the flag, so each change triggers one reload.
        if (takeContentChanged() || list == null) {
            forceLoad();
        }
    }

    public void swapData(List<E> data) {
        if (isReset()) {
            list = null;
        }

        list = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    /**
     * Clears the cached list after stopping so a later start always reloads.
     */
    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        list = null;
    }

    @Override
    public void onCanceled(Object data) {
        List<E> listData = (List<E>) data;
        releaseData(listData);
    }

}
