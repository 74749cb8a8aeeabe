// Stand-in for SafeDK's CreativeInfoManager (build-time instrumentation of ad creatives): records nothing and
// hands every stream and web response back unchanged.
package com.safedk.android.analytics.brandsafety.creatives;

import android.media.MediaPlayer;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class CreativeInfoManager {
    public static FileOutputStream trackFileOutputStream(String sdkPackage, String path, FileOutputStream stream) {
        return stream;
    }

    public static void trackFileInputStream(String sdkPackage, FileInputStream stream, String path) {
    }

    public static void onResourceLoaded(String sdkPackage, WebView webView, String url) {
    }

    public static void onWebViewPageFinished(String sdkPackage, WebView webView, String url) {
    }

    public static WebResourceResponse onWebViewResponseWithHeaders(String sdkPackage, WebView webView,
            WebResourceRequest request, WebResourceResponse response) {
        return response;
    }

    public static WebResourceResponse onWebViewResponse(String sdkPackage, String url, WebResourceResponse response) {
        return response;
    }

    public static void onVideoCompleted(String sdkPackage, MediaPlayer mediaPlayer) {
    }
}
