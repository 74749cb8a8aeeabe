package com.pririvan.totalk.chat.section.base;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pririvan.totalk.chat.common.enums.ResourceStatus;
import com.pririvan.totalk.chat.common.net.Resource;
import com.pririvan.totalk.util.ToastHelper;

import callback.ResourceCallback;

/**
 * The chat screens' base: the screen itself as mContext, a loading dialog, and the handling of a
 * view model's Resource (success, error with a toast unless silent, loading).
 */
public class BaseActivity extends com.pririvan.totalk.ui.base.BaseActivity {

    protected BaseActivity mContext;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        mContext = this;
        super.onCreate(savedInstanceState);
    }

    public void showLoading() {
        showProgress();
    }

    public void dismissLoading() {
        dismissProgress();
    }

    /** A null response is ignored. */
    public <T> void parseResource(Resource<T> response, @NonNull ResourceCallback<T> callback) {
        if (response == null) {
            return;
        }
        if (response.status == ResourceStatus.SUCCESS) {
            callback.onStart();
            callback.onSuccess(response.data);
        } else if (response.status == ResourceStatus.ERROR) {
            callback.onStart();
            if (!callback.silent) {
                ToastHelper.show(response.getMessage());
            }
            callback.onError(response.code, response.getMessage());
        } else if (response.status == ResourceStatus.LOADING) {
            callback.onLoading(response.data);
        }
    }
}
