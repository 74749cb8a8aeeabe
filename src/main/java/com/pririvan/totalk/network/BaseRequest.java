/*
 * Common setup for GET and POST: the constructor stores the URL and params, rejects an empty URL,
 * and fills a Request.Builder with the URL and fixed device headers. Subclasses complete the
 * builder in buildRequest, GET with query parameters and POST with a form body.
 */
package com.pririvan.totalk.network;

import android.os.Build;
import android.text.TextUtils;

import com.pririvan.totalk.App;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.DeviceIdManager;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import okhttp3.Headers;
import okhttp3.Request;

public abstract class BaseRequest {

    protected Request.Builder requestBuilder = new Request.Builder();
    protected String url;
    Map<String, String> params;

    BaseRequest(String url, Map<String, String> params) {
        this.url = url;
        this.params = params;

        // A null or empty URL throws IllegalArgumentException before any header is built.
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("Url can not be null");
        }
        requestBuilder.url(url);
        applyHeaders();
    }

    private void applyHeaders() {
        Headers.Builder builder = new Headers.Builder();
        TreeMap<String, String> headers = new TreeMap<>();
        headers.put("language", AppUtils.getLanguage());
        headers.put("deviceId", DeviceIdManager.getDeviceId());
        headers.put("ver", AppUtils.getVersionName(App.getInstance()));
        headers.put("deviceType", "android");

        headers.put("deviceInfo", Build.MANUFACTURER + " " + Build.MODEL + " (API " + Build.VERSION.SDK_INT + ")");
        // TreeMap order adds headers as deviceId, deviceInfo, deviceType, language, ver;
        // deviceInfo reads like "Maker Model (API 33)".
        Set<String> hs = headers.keySet();
        for (String h : hs) {
            builder.add(h, headers.get(h));
        }
        requestBuilder.headers(builder.build());
    }

    public abstract Request buildRequest();
}
