/*
 * Sends a form POST asynchronously. The builder's url, params and headers are wrapped in a
 * FormRequest, and the call is enqueued through Firebase Performance's OkHttp wrapper, unless
 * signing failed earlier.
 */
package com.pririvan.totalk.http;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;

/**
 * <pre>
 *     desc   : Post 请求
 * </pre>
 *
 */
public class PostRequest extends RequestBuilder<PostRequest> {
    /**
     * Handed to FormRequest as its setDefaultHeader flag, and true for the no-argument
     * constructor.
     */
    private boolean defaultHeaders;

    public PostRequest() {
        this(true);
    }

    public PostRequest(boolean defaultHeaders) {
        super();
        this.defaultHeaders = defaultHeaders;
    }

    /**
     * 请求回调
     */
    @Override
    public Call enqueue(Callback callback) {
        FormRequest formRequest = new FormRequest(url, params, headers, defaultHeaders);
        Request request = formRequest.buildRequest();
        // onStart fires before either outcome, so it also runs when the stored signing error is
        // reported instead of sending.
        if (callback instanceof BaseHttpCallback) {
            BaseHttpCallback httpCallback = (BaseHttpCallback) callback;
            httpCallback.onStart();
        }
        Call call = ApiHelper.getHttpClient().newCall(request);
        if (signError != null) {
            // Params that could not be signed are not sent; the callback gets the failure.
            callback.onFailure(call, signError);
            return call;
        }
        com.google.firebase.perf.network.FirebasePerfOkHttpClient.enqueue(call, callback);
        return call;
    }

}
