package com.pririvan.totalk.http;

import com.pririvan.totalk.util.AppLogger;

import java.io.IOException;
import java.util.Map;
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
    /**
     * Set when setSecurityParams could not sign; PostRequest then reports it instead of sending.
     */
    IOException signError;

    RequestBuilder() {
    }

    public T setHeaders(TreeMap<String, String> headers) {
        this.headers = headers;
        return (T) this;
    }

    public T setParams(TreeMap<String, ?> params) {
        this.params = asStringMap(params);
        return (T) this;
    }

    /**
     * 安全加密设置请求参数
     */
    public T setSecurityParams(TreeMap<String, ?> params) {
        try {
            this.params = ApiHelper.signParams(asStringMap(params));
        } catch (Exception e) {
            AppLogger.error("securityPost error", e);
            signError = new IOException("securityPost error", e);
        }
        return (T) this;
    }

    /**
     * Callers build their parameters as String or Object maps; a form carries text, so values that
     * are not strings are sent as their String.valueOf. A map of strings is used as it is.
     */
    @SuppressWarnings("unchecked")
    private static TreeMap<String, String> asStringMap(TreeMap<String, ?> params) {
        if (params == null) {
            return null;
        }
        for (Object value : params.values()) {
            if (value != null && !(value instanceof String)) {
                TreeMap<String, String> copy = new TreeMap<>();
                for (Map.Entry<String, ?> entry : params.entrySet()) {
                    copy.put(entry.getKey(), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
                }
                return copy;
            }
        }
        return (TreeMap<String, String>) params;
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
