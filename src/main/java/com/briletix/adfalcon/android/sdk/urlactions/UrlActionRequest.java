/*
 * Carries one URL action through the handlers: the URL, the Context used to start activities, the
 * suppressed and in-app-browser flags read by BrowserUrlAction, an optional listener and a
 * WebView. All fields are mutable; IntentUrlAction rewrites the URL with a fallback and
 * redispatches the same object.
 */
package com.briletix.adfalcon.android.sdk.urlactions;

import android.content.Context;
import android.webkit.WebView;

public class UrlActionRequest {
    private String url;
    private Context context;
    /**
     * When true, BrowserUrlAction opens nothing and reports failure.
     */
    private boolean suppressed;
    private boolean inAppBrowser;
    /**
     * May be null; each handler that calls it checks for null first.
     */
    private UrlActionListener listener;
    private WebView webView;

    public UrlActionRequest(String url, Context context, boolean suppressed, boolean inAppBrowser, UrlActionListener listener, WebView webView) {
        setUrl(url);
        setContext(context);
        setSuppressed(suppressed);
        setInAppBrowser(inAppBrowser);
        setListener(listener);
        setWebView(webView);
    }

    public UrlActionListener getListener() {
        return listener;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    public void setListener(UrlActionListener listener) {
        this.listener = listener;
    }

    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setInAppBrowser(boolean inAppBrowser) {
        this.inAppBrowser = inAppBrowser;
    }

    public WebView getWebView() {
        return webView;
    }

    public boolean isSuppressed() {
        return suppressed;
    }

    public boolean isInAppBrowser() {
        return inAppBrowser;
    }
}
