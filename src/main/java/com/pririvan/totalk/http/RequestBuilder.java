package com.pririvan.totalk.http;

import com.pririvan.totalk.util.AppLogger;

import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;

/**
 * <pre>
 *     desc   : 请求基类抽象
 * </pre>
 *
 */
public abstract class RequestBuilder<T extends RequestBuilder> {

    String url;
    TreeMap<String, String> params;
    TreeMap<String, String> headers;

    RequestBuilder() {
    }

    public T setHeaders(TreeMap<String, String> headers) {
        this.headers = headers;
        return (T) this;
    }

    public T setParams(TreeMap<String, String> params) {
        this.params = params;
        return (T) this;
    }

    /**
     * 安全加密设置请求参数
     */
    public T setSecurityParams(TreeMap<String, String> params) {
        try {
            this.params = ApiHelper.signParams(params);
        } catch (Exception e) {
            AppLogger.error("securityPost error", e);
        }
        return (T) this;
    }

    public T setUrl(String url) {
        this.url = url;
        return (T) this;
    }

    /**
     * 请求回调
     */
    abstract Call enqueue(Callback callback);
}
