/*
 * Sends params as a URL-encoded form body; null or empty params post an empty form, as the update
 * check does.
 */
package com.pririvan.totalk.network;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;

public class PostRequest extends BaseRequest {

    PostRequest(String url, Map<String, String> params) {
        super(url, params);
    }

    @Override
    public Request buildRequest() {
        FormBody.Builder builder = new FormBody.Builder();
        addFormParams(builder, params);
        requestBuilder.post(builder.build());
        return requestBuilder.build();
    }

    private void addFormParams(FormBody.Builder builder, Map<String, String> params) {
        if (params != null && !params.isEmpty()) {
            for (String key : params.keySet()) {
                // Entries with null values are left out of the form rather than passed to
                // FormBody.Builder.add.
                if (params.get(key) != null) {
                    builder.add(key, params.get(key));
                }
            }
        }
    }
}
