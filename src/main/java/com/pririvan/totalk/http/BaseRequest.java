/*
 * Base for OkHttp request builders: the constructor stores the url, params and headers, checks the
 * url, and seeds requestBuilder with the url and a header set. Subclasses implement buildRequest
 * to finish the request from these fields. The default headers give the language, current time,
 * device id, app version, device details, VPN state, advertising id and an install source, and
 * caller headers are merged over them.
 */
package com.pririvan.totalk.http;

import android.os.Build;
import android.text.TextUtils;

import com.pririvan.tkmob.core.util.AdvertisingIdHelper;
import com.pririvan.tkmob.core.util.TkMobUtils;
import com.pririvan.totalk.App;
import com.pririvan.totalk.cfg.CommonConfig;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.DeviceIdManager;
import com.pririvan.totalk.util.ReferrerUtils;

import java.util.Map;
import java.util.TreeMap;

import okhttp3.Headers;
import okhttp3.Request;

public abstract class BaseRequest {

    String url;
    Map<String, String> headers;
    Map<String, String> params;
    protected Request.Builder requestBuilder = new Request.Builder();

    /**
     * This overload passes true for whatever map it receives, so default headers are always added.
     */
    BaseRequest(String url, Map<String, String> params, Map<String, String> headers,
                Map<String, String> needDefaultHeader) {
        this(url, params, headers, true);
    }

    BaseRequest(String url, Map<String, String> params,
                Map<String, String> headers, boolean needDefaultHeader) {
        this.url = url;
        this.params = params;
        this.headers = headers;

        // The check comes after the fields are set, so an empty or null url throws before any
        // header work.
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("Url can not be null");
        }

        requestBuilder.url(url);

        addDefaultHeaders(needDefaultHeader);
    }

    public abstract Request buildRequest();


    private void addDefaultHeaders(boolean needDefaultHeader) {
        // A TreeMap sorts the header names, and because put keeps one value per key, a caller
        // header replaces a default one with the same name.
        Map<String, String> headerMap = new TreeMap<>();
        if (needDefaultHeader) {
            headerMap.put("language", AppUtils.getLanguage());
            // Milliseconds when the request object is built, not when it is sent.
            headerMap.put("currentTime", Long.toString(System.currentTimeMillis()));
            headerMap.put("deviceId", DeviceIdManager.getDeviceId());
            headerMap.put("ver", AppUtils.getVersionName(App.instance()));
            headerMap.put("deviceType", "android");
            headerMap.put("vpn", ApiHelper.isVpnActive() ? "Y": "N" );
            String advertisingId =
                        AdvertisingIdHelper.getAdvertisingId();
            headerMap.put("advertisingId", advertisingId);
            String deviceInfo = "" + Build.MANUFACTURER + " " + Build.MODEL + " (API " + Build.VERSION.SDK_INT + ")";
            headerMap.put("deviceInfo", deviceInfo);
            final String referrer = CommonConfig.getInstance().getReferrer();
            final String utmSource = ReferrerUtils.getUtmSource(referrer);
            final String channel = TkMobUtils.getChannel();
            // When the channel is totalk the header becomes totalk_web; otherwise it is the utm
            // source taken from the stored referrer.
            headerMap.put("utmSource", "totalk".equals(channel) ? channel + "_web" : utmSource);
        }
        if (headers != null && headers.size() > 0) {
            for (String key : headers.keySet()) {
                headerMap.put(key, headers.get(key));
            }
        }
        // With no defaults and no caller headers, the builder keeps its empty header set.
        if (headerMap.size() == 0) {
            return;
        }

        Headers.Builder builder = new Headers.Builder();
        for (String key : headerMap.keySet()) {
            builder.add(key, headerMap.get(key));
        }

        // headers() replaces any headers already on the builder rather than adding to them.
        requestBuilder.headers(builder.build());
    }
}
