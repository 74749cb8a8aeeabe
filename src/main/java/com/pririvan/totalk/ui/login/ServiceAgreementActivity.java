/*
 * Shows the service agreement from a bundled HTML asset in a zoomable WebView.
 */
package com.pririvan.totalk.ui.login;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.pririvan.totalk.R;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.util.AppLog;

public class ServiceAgreementActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_agreement);

        WebView webView = findViewById(R.id.web_view);
        // Passing true also clears disk-cached files, so a previously cached copy is not shown
        // instead of the asset.
        webView.clearCache(true);

        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);

        final String mUrl = "file:///android_asset/service_agreement.html";
        AppLog.debug("WebView mUrl=" + mUrl);

        webView.loadUrl(mUrl);
    }
}
