/*
 * Request whose params become URL query parameters on a request that keeps OkHttp's default
 * method, GET.
 */
package com.pririvan.totalk.http;

import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * Query request.
 */

public class QueryRequest extends BaseRequest{

    public QueryRequest(String url, Map<String, String> params, Map<String, String> headers) {
        this(url, params, headers, true);
    }

    public QueryRequest(String url, Map<String, String> params, Map<String, String> headers,
                        boolean needDefaultHeader) {
        super(url, params, headers, needDefaultHeader);
    }

    @Override
    public Request buildRequest() {
        HttpUrl.Builder httpBuilder = HttpUrl.parse(url).newBuilder();

        if (params != null && params.size() > 0) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // addQueryParameter encodes each key and value and appends it after any query
                // already in the url; params {a=1} on /x?b=2 give /x?b=2&a=1.
                httpBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }

        // Replaces the url set in the BaseRequest constructor and keeps the headers set there.
        return requestBuilder.url(httpBuilder.build()).build();
    }
}
