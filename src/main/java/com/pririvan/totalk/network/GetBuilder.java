/*
 * Builds a GET from the URL and params, calls onStart on the caller's thread for BaseCallback
 * instances, then enqueues the call on the shared client and returns it.
 */
package com.pririvan.totalk.network;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;

public class GetBuilder extends RequestBuilder<GetBuilder>{

    public Call execute(Callback callback) {
        Request request = new GetRequest(url, params).buildRequest();
        if (callback instanceof BaseCallback) {
            ((BaseCallback) callback).onStart();
        }
        Call call = Api.getHttpClient().newCall(request);
        call.enqueue(callback);
        return call;
    }
}
