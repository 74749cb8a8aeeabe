/* Stand-in for the AgentWeb library (com.just.agentweb), which no served registry has: a WebView with only the members the app calls. */
package com.just.agentweb;

import android.webkit.WebView;

import org.json.JSONObject;

/** Calls a JavaScript function of the page with string arguments. */
public class JsAccessEntrace {
    private final WebView webView;

    JsAccessEntrace(WebView webView) {
        this.webView = webView;
    }

    public void quickCallJs(String method, String... params) {
        StringBuilder script = new StringBuilder(method).append('(');
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                if (i > 0) {
                    script.append(',');
                }
                script.append(JSONObject.quote(params[i]));
            }
        }
        script.append(')');
        webView.post(() -> webView.evaluateJavascript(script.toString(), null));
    }
}
