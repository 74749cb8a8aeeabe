/*
 * Subclasses implement fetchData. asLiveData sets a loading value, starts the fetch and returns
 * one MediatorLiveData that later takes success or error. On success, the LiveData handed back is
 * attached on the main thread, and only its first value is used.
 */
package com.pririvan.totalk.chat.common.repositories;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import com.pririvan.totalk.chat.common.net.Resource;

import callback.ImValueCallBack;

/**
 * One fetch of a repository as LiveData: loading first, then the fetched value as success, or the
 * error.
 */
public abstract class LiveDataTask<T> {

    private final MediatorLiveData<Resource<T>> result = new MediatorLiveData<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected abstract void fetchData(@NonNull ImValueCallBack<LiveData<T>> callback);

    public LiveData<Resource<T>> asLiveData() {
        // setValue must run on the main thread, so asLiveData must be called there.
        result.setValue(Resource.loading(null));
        fetchData(new ImValueCallBack<LiveData<T>>() {
            @Override
            public void onSuccess(LiveData<T> data) {
                // addSource must run on the main thread, hence the post; the source is removed at
                // its first value, so later changes to it are not passed on.
                mainHandler.post(() -> result.addSource(data, value -> {
                    result.removeSource(data);
                    result.setValue(Resource.success(value));
                }));
            }

            @Override
            public void onError(int error, String errorMsg) {
                // postValue, unlike setValue, may be called from whatever thread the fetch reports
                // on.
                result.postValue(Resource.error(error, errorMsg));
            }
        });
        return result;
    }
}
