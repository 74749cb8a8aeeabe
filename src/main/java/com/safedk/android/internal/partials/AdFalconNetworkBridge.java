/*
 * Wraps URL connection and WebView calls so that each is logged and reported to the tracking
 * classes under one fixed package-name string, then performs the real call.
 * urlConnectionGetInputStream may hand back a tracked stream and, for HTTP connections, registers
 * a NetworkStreamTracker in the shared NetworkBridge.streamTrackers map.
 * httpUrlConnectionDisconnect later removes that entry and notifies the tracker, so per-connection
 * tracking relies on the stream being fetched through this bridge before the connection is
 * disconnected through it. The WebView wrappers notify the tracking classes first and load content
 * last.
 */
package com.safedk.android.internal.partials;

import android.webkit.WebView;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.internal.SafeDKWebAppInterface;
import com.safedk.android.internal.NetworkStreamTracker;
import com.safedk.android.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

public class AdFalconNetworkBridge {

    public static InputStream urlConnectionGetInputStream(URLConnection urlConnection) throws IOException {
        Logger.d("AdFalconNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/AdFalconNetworkBridge;->urlConnectionGetInputStream(Ljava/net/URLConnection;)Ljava/io/InputStream;");
        // The URL and header fields are read before the body is opened, and both are passed to
        // trackInputStream together with the stream.
        String url = urlConnection.getURL().toString();
        Logger.d("SafeDKNetwork", "urlConnectionGetInputStream : " + url);
        final Map<String, List<String>> headerMap = urlConnection.getHeaderFields();
        InputStream inputStream = null;
        // A failure to open the body is logged and then rethrown to the caller, as the wrapped
        // call would.
        try{
            inputStream = urlConnection.getInputStream();
        } catch (Throwable t){
            Logger.d("SafeDKNetwork", "Exception in urlConnectionGetInputStream : " + t.getMessage(), t);
            throw t;
        }
        // The caller receives this returned stream, not the raw one, so reads pass through
        // whatever trackInputStream puts around it.
        InputStream inputStream2 = CreativeInfoManager.trackInputStream("com.briletix.adfalcon.android.sdk", url, inputStream, headerMap);
        // Only an HttpURLConnection whose tracked stream is a NetworkStreamTracker gets
        // registered; any other connection type or stream type skips the map.
        if (urlConnection instanceof HttpURLConnection) {
            if (inputStream2 instanceof NetworkStreamTracker) {
                Logger.d("SafeDKNetwork", "following HttpURLConnection:" + urlConnection + " and stream: " + inputStream2);
                NetworkStreamTracker networkStreamTracker = (NetworkStreamTracker)inputStream2;
                HttpURLConnection httpUrlConnection = (HttpURLConnection) urlConnection;
                // httpUrlConnectionDisconnect looks up this entry by the same connection object,
                // and setConnection links the tracker back to it.
                NetworkBridge.streamTrackers.put(httpUrlConnection, networkStreamTracker);
                networkStreamTracker.setConnection(httpUrlConnection);
            }
        }
        return inputStream2;
    }

    public static int httpUrlConnectionGetResponseCode(HttpURLConnection httpUrlConnection) throws IOException {
        Logger.d("AdFalconNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/AdFalconNetworkBridge;->httpUrlConnectionGetResponseCode(Ljava/net/HttpURLConnection;)I");
        int responseCode = httpUrlConnection.getResponseCode();
        // Only 2xx codes trigger tracking: 200 or 204 do, 304 or 404 do not. The body stream is
        // opened here and passed to trackInputStream, whose result is not kept, and the code is
        // returned unchanged.
        if (responseCode >= 200 && responseCode < 300) {
            final URL url = httpUrlConnection.getURL();
            final String urlString = url.toString();
            Logger.d("SafeDKNetwork", "httpUrlConnectionGetResponseCode url=" + urlString);
            CreativeInfoManager.trackInputStream("com.briletix.adfalcon.android.sdk", urlString, httpUrlConnection.getInputStream(), httpUrlConnection.getHeaderFields());
        }
        return responseCode;
    }

    public static void httpUrlConnectionDisconnect(HttpURLConnection connection){
        Logger.d("AdFalconNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/AdFalconNetworkBridge;->httpUrlConnectionDisconnect(Ljava/net/HttpURLConnection;)V");
        try {
            Logger.d("SafeDKNetwork", "httpUrlConnectionDisconnect");
            // Errors from the lookup or the tracker are swallowed so that the real disconnect
            // below still runs. A connection that was never registered just yields null here.
            NetworkStreamTracker networkStreamTracker = NetworkBridge.streamTrackers.remove(connection);
            if (networkStreamTracker != null) {
                networkStreamTracker.onDisconnect();
            }
        } catch (Throwable t){
        }
        connection.disconnect();
    }

    public static void webviewLoadUrl(WebView webview, String url) {
        Logger.d("AdFalconNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/AdFalconNetworkBridge;->webviewLoadUrl(Landroid/webkit/WebView;Ljava/lang/String;)V");
        Logger.d("SafeDKNetwork", "webviewLoadUrl. url: " + url + ", WebView address : " + webview.toString());
        // The request log and the WebView hook both see the URL before loadUrl starts.
        NetworkBridge.logWebviewLoadURLRequest("com.briletix.adfalcon.android.sdk", webview, url);
        SafeDKWebAppInterface.onWebViewLoad("com.briletix.adfalcon.android.sdk", webview, url);
        webview.loadUrl(url);
    }

    public static void webviewLoadUrl(WebView webview, String url, Map<String, String> additionalHttpHeaders) {
        Logger.d("AdFalconNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/AdFalconNetworkBridge;->webviewLoadUrl(Landroid/webkit/WebView;Ljava/lang/String;Ljava/util/Map;)V");
        Logger.d("SafeDKNetwork", "webviewLoadUrl. url: " + url + ", WebView address : " + webview.toString());
        // The order is the same as in the one-argument overload; the extra headers go only to
        // loadUrl and are not reported.
        NetworkBridge.logWebviewLoadURLRequest("com.briletix.adfalcon.android.sdk", webview, url);
        SafeDKWebAppInterface.onWebViewLoad("com.briletix.adfalcon.android.sdk", webview, url);
        webview.loadUrl(url, additionalHttpHeaders);
    }

    public static void webviewLoadDataWithBaseURL(WebView webview, String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        Logger.d("AdFalconNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/AdFalconNetworkBridge;->webviewLoadDataWithBaseURL(Landroid/webkit/WebView;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
        Logger.d("SafeDKNetwork", "webviewLoadDataWithBaseURL: " + baseUrl + ", WebView address : " + webview.toString());
        // baseUrl goes to onWebViewDataLoaded, while onWebViewLoad below receives the data string
        // in place of a URL.
        CreativeInfoManager.onWebViewDataLoaded(baseUrl, data, webview, "com.briletix.adfalcon.android.sdk");
        SafeDKWebAppInterface.onWebViewLoad("com.briletix.adfalcon.android.sdk", webview, data);
        webview.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }
    
    public static void webviewLoadData(WebView webview, String data, String mimeType, String encoding) {
        Logger.d("AdFalconNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/AdFalconNetworkBridge;->webviewLoadData(Landroid/webkit/WebView;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
        // This log line includes the full data string.
        Logger.d("SafeDKNetwork", "webviewLoadData invoked , WebView address : " + webview.toString()+", data="+data);

        // loadData has no base URL, so the package-name string is passed in the position that the
        // other overload fills with baseUrl.
        CreativeInfoManager.onWebViewDataLoaded("com.briletix.adfalcon.android.sdk", data, webview, "com.briletix.adfalcon.android.sdk");
        SafeDKWebAppInterface.onWebViewLoad("com.briletix.adfalcon.android.sdk", webview, data);
        webview.loadData(data, mimeType, encoding);
    }
}
