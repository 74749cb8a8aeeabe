/*
 * Wraps URL connection and WebView calls for one fixed package-name string, logging each under the
 * TAG prefix and reporting it to the tracking classes around the real call. Its input-stream
 * wrapper registers HTTP connections that have a NetworkStreamTracker in the shared
 * NetworkBridge.streamTrackers map, the same map the other bridges' disconnect wrappers remove
 * entries from. This class has no disconnect wrapper of its own.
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

public class VeldaVexNetworkBridge {

    /**
     * This is the prefix of the first log line in each wrapper, joined with the method's signature
     * text.
     */
    private static final String TAG ="VeldaVexNetwork";
    /**
     * The body-open failure is logged and rethrown to the caller, so trackInputStream is not
     * reached in that case.
     */
    public static InputStream urlConnectionGetInputStream(URLConnection urlConnection) throws IOException {
        Logger.d(TAG + "|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/VeldaVexNetworkBridge;->urlConnectionGetInputStream(Ljava/net/URLConnection;)Ljava/io/InputStream;");
        String url = urlConnection.getURL().toString();
        Logger.d("SafeDKNetwork", "urlConnectionGetInputStream : " + url);
        // The headers are read before the body is opened and passed to trackInputStream with the
        // stream.
        final Map<String, List<String>> headerMap = urlConnection.getHeaderFields();
        InputStream inputStream = null;
        try{
            inputStream = urlConnection.getInputStream();
        } catch (Throwable t){
            Logger.d("SafeDKNetwork", "Exception in urlConnectionGetInputStream : " + t.getMessage(), t);
            throw t;
        }
        // The caller reads from this returned stream rather than the raw one.
        InputStream inputStream2 = CreativeInfoManager.trackInputStream("com.veldavex.sdk", url, inputStream, headerMap);
        // A tracker is registered only for HTTP connections whose tracked stream is a
        // NetworkStreamTracker. The map entry and setConnection link the connection and the
        // tracker both ways.
        if (urlConnection instanceof HttpURLConnection) {
            if (inputStream2 instanceof NetworkStreamTracker) {
                Logger.d("SafeDKNetwork", "following HttpURLConnection:" + urlConnection + " and stream: " + inputStream2);
                NetworkStreamTracker networkStreamTracker = (NetworkStreamTracker)inputStream2;
                HttpURLConnection httpUrlConnection = (HttpURLConnection) urlConnection;
                NetworkBridge.streamTrackers.put(httpUrlConnection, networkStreamTracker);
                networkStreamTracker.setConnection(httpUrlConnection);
            }
        }
        return inputStream2;
    }

    public static int httpUrlConnectionGetResponseCode(HttpURLConnection httpUrlConnection) throws IOException {
        Logger.d(TAG + "|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/VeldaVexNetworkBridge;->httpUrlConnectionGetResponseCode(Ljava/net/HttpURLConnection;)I");
        int responseCode = httpUrlConnection.getResponseCode();
        // Only codes 200 through 299 cause the body to be opened and tracked: 201 does, 301 does
        // not. The code itself is returned unchanged.
        if (responseCode >= 200 && responseCode < 300) {
            final URL url = httpUrlConnection.getURL();
            final String urlString = url.toString();
            Logger.d("SafeDKNetwork", "httpUrlConnectionGetResponseCode url=" + urlString);
            CreativeInfoManager.trackInputStream("com.veldavex.sdk", urlString, httpUrlConnection.getInputStream(), httpUrlConnection.getHeaderFields());
        }
        return responseCode;
    }

    public static void webviewLoadUrl(WebView webview, String url) {
        Logger.d(TAG + "|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/VeldaVexNetworkBridge;->webviewLoadUrl(Landroid/webkit/WebView;Ljava/lang/String;)V");
        Logger.d("SafeDKNetwork", "webviewLoadUrl. url: " + url + ", WebView address : " + webview.toString());
        // Both hooks run before loadUrl and receive the URL exactly as the caller passed it.
        NetworkBridge.logWebviewLoadURLRequest("com.veldavex.sdk", webview, url);
        SafeDKWebAppInterface.onWebViewLoad("com.veldavex.sdk", webview, url);
        webview.loadUrl(url);
    }
}
