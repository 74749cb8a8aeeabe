/* Stand-in for the AgentWeb library (com.just.agentweb), which no served registry has: a WebView with only the members the app calls. */
package com.just.agentweb;

import android.webkit.WebView;

/** Hands Java objects to the page's JavaScript under a name. */
public class JsInterfaceHolder {
    private final WebView webView;

    JsInterfaceHolder(WebView webView) {
        this.webView = webView;
    }

    public JsInterfaceHolder addJavaObject(String name, Object object) {
        webView.addJavascriptInterface(object, name);
        return this;
    }
}
