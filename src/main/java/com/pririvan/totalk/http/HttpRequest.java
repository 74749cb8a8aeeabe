/*
 * Sends a query request built from the url, params and headers gathered by RequestBuilder. enqueue
 * builds a QueryRequest and calls onStart on a BaseHttpCallback before queuing. It then enqueues
 * on the shared ApiHelper client through the Firebase performance wrapper and returns the Call so
 * callers can cancel it.
 */
package com.pririvan.totalk.http;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;

public class HttpRequest extends RequestBuilder<HttpRequest> {

    private boolean needDefaultHeaders;

    public HttpRequest() {
        this(true);
    }

    public HttpRequest(boolean needDefaultHeaders) {
        this.needDefaultHeaders = needDefaultHeaders;
    }

    @Override
    public Call enqueue(Callback responseCallback) {
        Request request = new QueryRequest(url, params, headers, needDefaultHeaders).buildRequest();
        if (responseCallback instanceof BaseHttpCallback) {
            ((BaseHttpCallback) responseCallback).onStart();
        }

        Call call = ApiHelper.getHttpClient().newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, responseCallback);

        return call;
    }
}
