/*
 * Shows one page in a WebView with JavaScript and DOM storage on, and no page means no screen. The
 * page's title becomes the activity title, back first steps through the WebView's history, and
 * onDestroy releases the WebView.
 */
package com.pririvan.totalk.ui.other;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import com.pririvan.totalk.R;
import com.pririvan.totalk.ui.base.BaseActivity;

/**
 * Opens the web page given under "url" (links from chat, pushes and other apps) in the app, with
 * the page's title in the bar; back goes back through the page's history before closing.
 */
public class AgentWebActivity extends BaseActivity {

    private WebView mWebView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agent_web);
        mWebView = findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // With a WebViewClient set, links the page follows load inside this WebView instead of
        // being handed to another app.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                setTitle(title);
            }
        });
        String url = getIntent().getStringExtra("url");
        if (TextUtils.isEmpty(url)) {
            // The WebView is already bound here, so onDestroy still destroys it when the screen
            // closes without a page.
            finish();
            return;
        }
        mWebView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            // Back steps through pages already visited in this WebView; only from the first page
            // does it close the screen.
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            mWebView.destroy();
        }
        super.onDestroy();
    }
}
