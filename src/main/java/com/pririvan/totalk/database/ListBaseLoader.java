/*
 * Base loader that caches the last list it loaded in tempList. It hands the cache back at once
 * when loading starts, and cancels or drops the cache as the loader stops, resets or is cancelled.
 * Subclasses store a successful result in tempList from loadInBackground.
 */
package com.pririvan.totalk.database;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import java.util.List;

abstract class ListBaseLoader<E> extends AsyncTaskLoader<List<E>> {
    /**
     * Null means there is nothing cached, which makes the next start run a fresh load.
     */
    protected List<E> tempList;

    ListBaseLoader(Context context) {
        super(context);
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        tempList = null;
    }

    @Override
    protected void onStartLoading() {
        // 使用缓存数据
        if (tempList != null) {
            deliverResult(tempList);
        }
        // 如果数据发生改变，或者还没有加载过，那么重新读取数据
        if (takeContentChanged() || tempList == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    public void deliverResult(List<E> data) {
        if (isReset()) {
            tempList = null;
        }
        // The delivered list becomes the cache even when the loader is not started, so it can be
        // sent on the next onStartLoading.
        tempList = data;

        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    public void onCanceled(List<E> data) {
        super.onCanceled(data);
        // A cancelled load also discards the cache, so the next start loads again.
        tempList = null;
    }
}
