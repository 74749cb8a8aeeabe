/*
 * Opens the url from the "url" extra in a WebView, appending any "params" Bundle as an encoded
 * query string. The host of that starting url is remembered, and the WebViewClient routes every
 * navigation: "getau" urls from pages on that host are parsed, signed by Api.signParams and handed
 * back to the page's getauCallBack function; "gotoInvite" opens InviteFriendActivity, and others
 * load in the same WebView. The WebView's pause, resume, stop and destroy follow the activity
 * lifecycle, and back steps through web history before finishing.
 */
package com.pririvan.totalk.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pririvan.totalk.R;
import com.pririvan.totalk.network.Api;
import com.pririvan.totalk.util.CommonUtils;
import com.pririvan.totalk.util.Logger;

import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * A activity display any url with WebView.
 */
public class WebActivity extends BaseActivity {
    private WebView webView;
    private String trustedHost;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        // Taken from the url before params are appended; a null url gives null, which turns off
        // getau handling.
        trustedHost = url == null ? null : Uri.parse(url).getHost();

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle("");
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Parse Bundle pass from previous activity
        Bundle bundle = intent.getBundleExtra("params");
        String params = null;
        if (bundle != null) {
            Set<String> keySet = bundle.keySet();
            // Each key and value is percent-encoded with Uri.encode and joined as key=value pairs
            // with &; a null value gives "key=". For example {a=1, b="x y"} becomes "a=1&b=x%20y",
            // in the Bundle's key order.
            if (keySet != null && keySet.size() > 0) {
                Iterator<String> iterator = keySet.iterator();
                StringBuilder sb = new StringBuilder();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    Object value = bundle.get(key);
                    sb.append(Uri.encode(key)).append("=").append(value == null ? "" : Uri.encode(String.valueOf(value)));
                    if (iterator.hasNext()) {
                        sb.append("&");
                    }
                }
                params = sb.toString();
            }
        }
        if (!TextUtils.isEmpty(params)) {
            // A url ending in "?" gets the params directly; otherwise "?" is added, even when the
            // url already has a query.
            if (url.endsWith("?")) {
                url += params;
            } else {
                url += "?" + params;
            }

        }

        Logger.debug("WebActivity mUrl:" + url);
        webView = findViewById(R.id.web_view);
        webView.setWebViewClient(webViewClient);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        /**
         *  Enable HTML5 app cache.
         */
        configureWebSettings(webSettings);
        webView.loadUrl(url);
    }

    private void configureWebSettings(WebSettings webSettings) {
        if (webSettings == null) {
            Logger.warn("WebSettings is null, can not enable HTML5 app cache.");
            return;
        }
        webSettings.setDomStorageEnabled(true);
        // The app cache is kept in the app's cache directory.
        webSettings.setAppCachePath(getCacheDir().getPath());
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        webView.stopLoading();
    }

    @Override
    protected void onDestroy() {
        // destroy runs before super so the WebView is released while the activity is still intact.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the page history first; only with no history does it finish the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When the page has history, any menu item, home included, goes back one page and then
        // falls to the default handling; only with no history does home clear the WebView and
        // finish.
        if (webView.canGoBack()) {
            webView.goBack();
        } else if (item.getItemId() == android.R.id.home) {
            CommonUtils.clearWebView(WebActivity.this, webView);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Resolve the url. If the scheme is getau and the current page is on the host the activity was
     * opened with, getauCallBack is called with the signed params;
     * the gotoInvite scheme opens the invite page; other urls load in the WebView.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.debug(">>>>>>>>> mUrl:" + url);
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            Logger.debug(">>>>>>>>> scheme:" + scheme);
            // Check whether need to gotoInvite.
            if ("getau".equalsIgnoreCase(scheme)) {
                String pageUrl = view.getUrl();
                // A getau request is acted on only when the page making it is on the same host as
                // the starting url, compared without case; otherwise it is dropped.
                if (trustedHost != null && pageUrl != null
                        && trustedHost.equalsIgnoreCase(Uri.parse(pageUrl).getHost())) {
                    handleGetAu(url);
                }
            } else if ("gotoInvite".equalsIgnoreCase(scheme)) {
                openInvite();
            } else {
                view.loadUrl(url);
            }

            // Returning true in every branch means the WebView never navigates on its own;
            // ordinary urls are loaded explicitly above.
            return true;
        }
    };

    /**
     * Handle getAu action, sign the params and return the sign string.
     */
    private void handleGetAu(String url) {
        try {
            TreeMap<String, String> params = parseUrlParams(url);
            // Sign params, return auth string
            TreeMap<String, String> signResult = Api.signParams(WebActivity.this, params);
            JSONObject returnJson = new JSONObject(signResult);
            Logger.debug("=====> returnJson:" + returnJson);
            // The JSON text is quoted as a JavaScript string literal, so getauCallBack receives it
            // as one string argument.
            webView.loadUrl("javascript:getauCallBack(" + toJsStringLiteral(returnJson.toString()) + ")");
        } catch (Exception e) {
            Logger.info("getAu error", e);
        }
    }

    /**
     * Quote a value as a JavaScript string literal for use in a javascript: url.
     */
    private static String toJsStringLiteral(String value) {
        // JSONObject.quote escapes quotes and backslashes; % is escaped too because a javascript:
        // url may be percent-decoded before it runs, and U+2028 and U+2029 because they end lines
        // in older JavaScript string literals.
        return JSONObject.quote(value)
                .replace("%", "\\u0025")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    /**
     * Parse the params of the url.
     *
     * @param url Input url.
     * @return TreeMap of params.
     */
    private TreeMap<String, String> parseUrlParams(String url) {
        TreeMap<String, String> params = new TreeMap<>();
        try {
            // The whole url is decoded first, then everything after the first "?" is parsed as a
            // JSON object, not as key=value pairs; for example getau:x?{"a":"1"} gives {a=1}. A
            // url without "?" gives an empty map, any parse failure is rethrown for handleGetAu to
            // log, and the TreeMap keeps keys sorted.
            url = URLDecoder.decode(url, "UTF-8");
            Logger.debug("=====> decode mUrl:" + url);
            int index = url.indexOf("?");
            if (index > 0) {
                String paramsStr = url.substring(index + 1);
                if (!TextUtils.isEmpty(paramsStr)) {
                    JSONObject jsonObject = new JSONObject(paramsStr);
                    Iterator<String> keys = jsonObject.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = jsonObject.getString(key);
                        params.put(key, value);
                    }
                }
            }
        } catch (Exception e) {
            Logger.info("parseUrlParams error", e);
            throw new IllegalArgumentException("parseUrlParams error", e);
        }

        return params;
    }

    private void openInvite() {
        startActivity(new Intent(WebActivity.this, InviteFriendActivity.class));
    }
}
