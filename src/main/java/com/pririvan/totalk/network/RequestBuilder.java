package com.pririvan.totalk.network;

import android.content.Context;

import com.pririvan.totalk.util.Logger;

import java.io.IOException;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;

/**
 * Fluent builder. T is the concrete subclass, so chained setters keep their type.
 */
public abstract class RequestBuilder<T extends RequestBuilder> {

    String url;
    TreeMap<String,String> params;
    /**
     * Set when securityPost could not sign; PostBuilder then reports it instead of sending.
     */
    IOException signError;

     RequestBuilder() {
    }

    public T setUrl(String url) {
        this.url = url;
        return (T) this;
    }

    /**
     * Stores the map as given. Later changes by the caller show up in the request.
     */
    public T setParams(TreeMap<String,String> params) {
        this.params = params;
        return (T) this;
    }

    abstract Call execute(Callback callback);

    /**
     * Signs params in place and stores them. This replaces anything set by setParams.
     */
    public T securityPost(Context context, TreeMap<String,String> params) {
        try {
            this.params = Api.signParams(context, params);
        } catch (Exception e) {
            // If signing throws, the error is logged and execute reports it to the callback.
            Logger.error("securityPost error",e);
            signError = new IOException("securityPost error", e);
        }
        return (T) this;
    }
}
