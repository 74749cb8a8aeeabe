package com.pririvan.totalk.network;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;

public class PostBuilder extends RequestBuilder<PostBuilder> {

    public Call execute(Callback callback) {
        // Building first means an empty url throws before onStart runs.
        Request request = new PostRequest(url, params).buildRequest();
        if (callback instanceof BaseCallback) {
            ((BaseCallback) callback).onStart();
        }
        Call call = Api.getHttpClient().newCall(request);
        if (signError != null) {
            // Params that could not be signed are not sent; the callback gets the failure.
            callback.onFailure(call, signError);
            return call;
        }
        // Asynchronous. Results arrive later through the callback.
        call.enqueue(callback);
        return call;
    }

}
