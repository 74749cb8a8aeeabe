package com.sdk.core.ad;

import android.annotation.SuppressLint;
import android.webkit.WebView;

/**
 * Ad session bound to the given WebView; enables JavaScript on it if needed.
 */
public class WebViewAdSession extends AdSessionBase {

    /**
     * JavaScript is switched on only when it is off. A null WebView is accepted and leaves
     * getWebView() returning null.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public WebViewAdSession(WebView webView) {
        if (webView != null && !webView.getSettings().getJavaScriptEnabled()) {
            webView.getSettings().setJavaScriptEnabled(true);
        }

        setWebView(webView);
    }
}
