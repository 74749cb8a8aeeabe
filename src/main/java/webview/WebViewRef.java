/*
 * Weak WebView reference that lets the web view be garbage collected.
 */
package webview;

import android.webkit.WebView;

import java.lang.ref.WeakReference;

public class WebViewRef extends WeakReference<WebView> {
    public WebViewRef(WebView referent) {
        super(referent);
    }
}
