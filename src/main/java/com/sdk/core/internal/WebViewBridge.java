/*
 * Turns each call into a "javascript:" URL that runs the named method on window.omidBridge, but
 * only when that object exists, and loads the URL into the given WebView. callBridge builds the
 * text, appendArguments encodes the arguments, and executeJavaScript either posts the load to the
 * WebView's handler or runs it directly. loadJavaScript and injectVerificationScript load raw
 * script without the omidBridge guard.
 */
package com.sdk.core.internal;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.callazo.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class provides methods of communication between Java and JS.
 * Calls are sent as javascript in the WebView's loadUrl() method.
 */
public class WebViewBridge {

    private static WebViewBridge instance = new WebViewBridge();
    private WebViewBridge() {}

    public static final WebViewBridge getInstance() {
        return instance;
    }

    public void init(WebView webView, JSONObject jsonObject) {
        callBridge(webView, "init", jsonObject);
    }

    public void startSession(WebView webView, String type, JSONObject contextJson, JSONObject parametersJson, JSONObject extraJson) {
        callBridge(webView, "startSession", type, contextJson, parametersJson, extraJson);
    }

    public void setDeviceVolume(WebView webView, float volume) {
        callBridge(webView, "setDeviceVolume", volume);
    }

    public void setNativeViewHierarchy(WebView webView, String hierarchy) {
        callBridge(webView, "setNativeViewHierarchy", hierarchy);
    }

    public void setState(WebView webView, String state) {
        callBridge(webView, "setState", state);
    }

    public void publishLoaded(WebView webView) {
        callBridge(webView, "publishLoadedEvent");
    }

    public void publishLoadedWithData(WebView webView, @NonNull JSONObject data) {
        callBridge(webView, "publishLoadedEvent", data);
    }

    public void publishImpression(WebView webView) {
        callBridge(webView, "publishImpressionEvent");
    }

    public void publishMediaEvent(WebView webView, String eventType, JSONObject dataArg) {
        // A null data argument is left out entirely, so the JS call gets one argument instead of
        // an empty-string second argument.
        if (dataArg != null) {
            callBridge(webView, "publishMediaEvent", eventType, dataArg);
        } else {
            callBridge(webView, "publishMediaEvent", eventType);
        }
    }

    public void finishSession(WebView webView) {
        callBridge(webView, "finishSession");
    }

    @VisibleForTesting
    void appendArguments(final StringBuilder sb, final Object[] args) {
        // Builds a comma-separated list. A null becomes the empty literal "", and any value that
        // is not a String is appended through toString, so a float 0.5 becomes 0.5 and a
        // JSONObject becomes its JSON text.
        if (args != null && args.length > 0) {
            for (Object obj : args) {
                if (obj == null) {
                    sb.append('\"').append('\"');
                } else {
                    if (!(obj instanceof String)) {
                        sb.append(obj);
                    } else {
                        String str = obj.toString();
                        // A string starting with "{" is parsed so that valid JSON is emitted as an
                        // object literal. Any other string is quoted and escaped by
                        // JSONObject.quote, so paused becomes "paused".
                        if (str.startsWith("{")) {
                            sb.append(toJsonLiteral(str));
                        } else {
                            sb.append(JSONObject.quote(str));
                        }
                    }
                }
                sb.append(',');
            }
            // Removes the trailing comma after the last argument. Empty or null args never reach
            // this line, so the "(" before them is never cut.
            sb.setLength(sb.length() - 1);
        }
    }

    private static String toJsonLiteral(String str) {
        try {
            return new JSONObject(str).toString();
        } catch (JSONException e) {
            // Text that starts with "{" but does not parse is sent as a quoted string instead.
            return JSONObject.quote(str);
        }
    }

    @VisibleForTesting
    void executeJavaScript(final WebView webView, final StringBuilder sb) {
        final String jsScript = sb.toString();
        Handler handler = webView.getHandler();

        // When the caller is on another thread, the load is posted to the WebView's handler. When
        // the caller is already on that looper, or the handler is null, loadUrl is called at once.
        boolean canPost = handler != null && Looper.myLooper() != handler.getLooper();
        if (canPost) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(jsScript);
                }
            });
        } else {
            webView.loadUrl(jsScript);
        }
    }

    @VisibleForTesting
    void callBridge(final WebView webView, final String name, final Object... dataArgs) {
        // A null WebView only logs the method name, and nothing is sent.
        if (webView != null) {
            StringBuilder sb = new StringBuilder(128);
            // For example, setState(webView, "paused") produces javascript:
            // if(window.omidBridge!==undefined){omidBridge.setState("paused")}.
            sb.append("javascript: if(window.omidBridge!==undefined){omidBridge.");
            sb.append(name);
            sb.append("(");
            appendArguments(sb, dataArgs);
            sb.append(")}");
            executeJavaScript(webView, sb);
        } else {
            Logger.logInfo("The WebView is null for " + name);
        }
    }

    /**
     * Load JavaScript into WebView.
     * @param webView - web view to load the script into
     * @param javaScript - JS as a string
     * @return true on success
     */
    public boolean loadJavaScript(WebView webView, String javaScript) {
        // Returns false for a null view or a null or empty script. A true result only means
        // loadUrl was called, not that the script ran.
        if (webView == null || TextUtils.isEmpty(javaScript)) {
            return false;
        }

        String jsScript = "javascript: " + javaScript;
        webView.loadUrl(jsScript);
        return true;
    }

    public void injectVerificationScript(WebView webView, String verificationScriptURL, String infoDictionary) {
        // Runs only with a non-null URL and a non-empty info string. Both values are quoted into
        // JS string literals. The script stores the info string as
        // omidVerificationProperties.injectionId, then appends a script element whose src is the
        // URL.
        if (verificationScriptURL != null && !TextUtils.isEmpty(infoDictionary)) {
            loadJavaScript(webView, "(function() {this.omidVerificationProperties = this.omidVerificationProperties || {};this.omidVerificationProperties.injectionId = "
                    + JSONObject.quote(infoDictionary)
                    + ";var script=document.createElement('script');script.setAttribute(\"type\",\"text/javascript\");script.setAttribute(\"src\","
                    + JSONObject.quote(verificationScriptURL)
                    + ");document.body.appendChild(script);})();");
        }

    }
}
