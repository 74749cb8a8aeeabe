/*
 * Routes URL connection and WebView calls through logging and tracking hooks under one fixed
 * package-name string, then performs the real call. Input streams may come back wrapped. For HTTP
 * connections a NetworkStreamTracker is stored in the shared NetworkBridge.streamTrackers map,
 * which httpUrlConnectionDisconnect later clears and notifies. Output streams are handed back
 * through trackOutputStream, and the WebView wrappers report the URL or data before loading it.
 */
package com.safedk.android.internal.partials;

import android.webkit.WebView;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.internal.SafeDKWebAppInterface;
import com.safedk.android.internal.NetworkStreamTracker;
import com.safedk.android.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

public class AppNextNetworkBridge {

    public static InputStream urlConnectionGetInputStream(URLConnection urlConnection) throws IOException {
        Logger.d("AppNextNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/AppNextNetworkBridge;->urlConnectionGetInputStream(Ljava/net/URLConnection;)Ljava/io/InputStream;");
        String url = urlConnection.getURL().toString();
        Logger.d("SafeDKNetwork", "urlConnectionGetInputStream : " + url);
        // The headers are fetched before the guarded open and passed to trackInputStream along
        // with the stream.
        final Map<String, List<String>> headerMap = urlConnection.getHeaderFields();
        InputStream inputStream = null;
        // Open failures are logged; only an IOException is rethrown, so on other failures
        // trackInputStream may receive null and the caller may get null back.
        try{
            inputStream = urlConnection.getInputStream();
        } catch (Throwable t){
            Logger.d("SafeDKNetwork", "Exception in urlConnectionGetInputStream : " + t.getMessage(), t);
            if (t instanceof IOException) {
                throw (IOException) t;
            }
        }
        // The caller reads from whatever this returns rather than from the raw stream.
        InputStream inputStream2 = CreativeInfoManager.trackInputStream("com.appnext", url, inputStream, headerMap);
        if (urlConnection instanceof HttpURLConnection) {
            // Registration needs both an HTTP connection and a tracker-typed stream, and it links
            // the two both ways: the map entry goes from connection to tracker, and setConnection
            // goes from tracker to connection.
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

    public static OutputStream urlConnectionGetOutputStream(URLConnection urlConnection) throws IOException {
        Logger.d("AppNextNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/AppNextNetworkBridge;->urlConnectionGetOutputStream(Ljava/net/URLConnection;)Ljava/io/OutputStream;");
        // The output stream is opened before the URL is read, so an IOException from the open
        // propagates after only the first log line.
        OutputStream outputStream = urlConnection.getOutputStream();
        final URL url = urlConnection.getURL();
        final String urlString = url.toString();
        Logger.d("SafeDKNetwork", "urlConnectionGetOutputStream url=" + urlString);
        // The caller writes to whatever trackOutputStream returns, so writes pass through that
        // tracking layer.
        return CreativeInfoManager.trackOutputStream("com.appnext", urlString, outputStream);
    }

    public static int httpUrlConnectionGetResponseCode(HttpURLConnection httpUrlConnection) throws IOException {
        Logger.d("AppNextNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/AppNextNetworkBridge;->httpUrlConnectionGetResponseCode(Ljava/net/HttpURLConnection;)I");
        int responseCode = httpUrlConnection.getResponseCode();
        // The range check limits tracking to 2xx codes: 200 and 299 qualify, 300 and 500 do not.
        if (responseCode >= 200 && responseCode < 300) {
            final URL url = httpUrlConnection.getURL();
            final String urlString = url.toString();
            Logger.d("SafeDKNetwork", "httpUrlConnectionGetResponseCode url=" + urlString);
            // The stream opened here is used only for tracking; the caller gets back just the
            // response code as the connection reported it.
            CreativeInfoManager.trackInputStream("com.appnext", urlString, httpUrlConnection.getInputStream(), httpUrlConnection.getHeaderFields());
        }
        return responseCode;
    }

    public static void httpUrlConnectionDisconnect(HttpURLConnection connection){
        Logger.d("AppNextNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/AppNextNetworkBridge;->httpUrlConnectionDisconnect(Ljava/net/HttpURLConnection;)V");
        try {
            Logger.d("SafeDKNetwork", "httpUrlConnectionDisconnect");
            // Removing the entry also drops the map's reference to the tracker. Any error here is
            // ignored so that connection.disconnect() below still runs.
            NetworkStreamTracker networkStreamTracker = NetworkBridge.streamTrackers.remove(connection);
            if (networkStreamTracker != null) {
                networkStreamTracker.onDisconnect();
            }
        } catch (Throwable t){
        }
        connection.disconnect();
    }

    public static void webviewLoadUrl(WebView webview, String url) {
        Logger.d("AppNextNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/AppNextNetworkBridge;->webviewLoadUrl(Landroid/webkit/WebView;Ljava/lang/String;)V");
        Logger.d("SafeDKNetwork", "webviewLoadUrl. url: " + url + ", WebView address : " + webview.toString());
        // The request is logged and the WebView hook is told of the URL before loadUrl starts the
        // load.
        NetworkBridge.logWebviewLoadURLRequest("com.appnext", webview, url);
        SafeDKWebAppInterface.onWebViewLoad("com.appnext", webview, url);
        webview.loadUrl(url);
    }

    public static void webviewLoadDataWithBaseURL(WebView webview, String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        Logger.d("AppNextNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/AppNextNetworkBridge;->webviewLoadDataWithBaseURL(Landroid/webkit/WebView;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
        Logger.d("SafeDKNetwork", "webviewLoadDataWithBaseURL: " + baseUrl + ", WebView address : " + webview.toString());
        // baseUrl goes to onWebViewDataLoaded and the data string to onWebViewLoad, both before
        // the real load.
        CreativeInfoManager.onWebViewDataLoaded(baseUrl, data, webview, "com.appnext");
        SafeDKWebAppInterface.onWebViewLoad("com.appnext", webview, data);
        webview.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }
}
