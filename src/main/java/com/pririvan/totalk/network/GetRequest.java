/*
 * Appends params as percent-encoded query parameters and replaces the URL set by the base
 * constructor.
 */
package com.pririvan.totalk.network;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.Request;

public class GetRequest extends BaseRequest {

    GetRequest(String url,Map<String, String> params) {
        super(url, params);
    }

    public Request buildRequest() {
        // HttpUrl.parse returns null for a URL that is not absolute http or https, so such a URL
        // throws NullPointerException here.
        HttpUrl.Builder builder = HttpUrl.parse(url).newBuilder();
        if(params != null && params.size()>0){
            Set<Map.Entry<String, String>> entries = params.entrySet();
            Iterator<Map.Entry<String, String>> iterator = entries.iterator();
            while (iterator.hasNext()){
                Map.Entry<String, String> entry = iterator.next();
                builder.addQueryParameter(entry.getKey(),entry.getValue());
            }
        }
        return requestBuilder.url(builder.build())
                .build();
    }
}
