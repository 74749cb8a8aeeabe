/*
 * Ad session that creates its own JavaScript-enabled WebView on onStart, loads the HTML content
 * into it and injects one verification script per vendor key from the constructor's map. Starting
 * the session adds the context's scripts, keyed by vendor, as extra data. Clearing the reference
 * schedules the WebView's destruction on a delay measured from when loading ended.
 */
package com.sdk.core.ad;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.webkit.WebView;

import com.sdk.core.session.AdSessionContext;
import com.sdk.core.session.AdSessionImpl;
import com.sdk.core.session.VerificationScriptResource;
import com.sdk.core.internal.ContextHolder;
import com.sdk.core.internal.WebViewBridge;
import com.callazo.util.Clock;
import com.callazo.util.JsonHelper;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Ad session that creates its own WebView to run the verification scripts.
 */
public class ScriptAdSession extends AdSessionBase {

    /**
     * Keyed by vendor key; loadContent injects the resource URL of each entry.
     */
    private final Map<String, VerificationScriptResource> scripts;
    private final String htmlContent;

    private WebView webView;

    /**
     * Null until loadContent finishes; clearWebViewRef uses it to work out how long ago loading
     * ended.
     */
    private Long loadTime = null;

    public ScriptAdSession(Map<String, VerificationScriptResource> scripts, String htmlContent) {
        this.scripts = scripts;
        this.htmlContent = htmlContent;
    }

    @Override
    public void onStart() {
        super.onStart();
        loadContent();
    }

    @Override
    public void startSession(AdSessionImpl adSession, AdSessionContext context) {
        JSONObject data = new JSONObject();
        // Taken from the context, not from the map given to the constructor.
        Map<String, VerificationScriptResource> scriptsById = context.getScriptsById();
        for (String vendorKey : scriptsById.keySet()) {
            JsonHelper.putSafely(data, vendorKey, scriptsById.get(vendorKey));
        }

        startSessionWithData(adSession, context, data);
    }

    @Override
    public void clearWebViewRef() {
        super.clearWebViewRef();

        // With no load time, elapsed stays 4000 and the delay falls to the 2000 floor. Example:
        // loaded 1000 ms ago gives max(3000, 2000) = 3000 ms; loaded 3500 ms ago gives max(500,
        // 2000) = 2000 ms.
        long elapsed = 4000;
        if (loadTime != null) {
            elapsed = TimeUnit.MILLISECONDS.convert(Clock.nanoTime() - loadTime, TimeUnit.NANOSECONDS);
        }

        // keep the WebView alive at least 2s, and up to 4s after loading, before destroying it
        new Handler().postDelayed(new Runnable() {

            // Captured when the Runnable is built, before webView is set to null below, so the
            // delayed destroy still reaches the old view.
            private final WebView viewToDestroy = webView;

            @Override
            public void run() {
                this.viewToDestroy.destroy();
            }
        }, Math.max(4000 - elapsed, 2000));
        webView = null;
    }

    /**
     * Order matters: the view is registered with the base class before content loads, so
     * getWebView returns it, and loadTime is set only after every script is injected.
     */
    @SuppressLint("SetJavaScriptEnabled")
    void loadContent() {
        webView = new WebView(ContextHolder.getInstance().getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        super.setWebView(webView);
        WebViewBridge.getInstance().loadJavaScript(webView, htmlContent);

        for (String vendorKey : this.scripts.keySet()) {
            String url = this.scripts.get(vendorKey).getResourceUrl().toExternalForm();
            WebViewBridge.getInstance().injectVerificationScript(webView, url, vendorKey);
        }

        loadTime = Clock.nanoTime();
    }
}
