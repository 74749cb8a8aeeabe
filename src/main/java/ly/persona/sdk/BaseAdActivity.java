/*
 * Shows an ad's content in a full-screen WebView and routes the page's links, script calls and
 * lifecycle events back to the ad. onCreate marks the ad shown and runs initContent, which
 * validates the ad, builds the root layout and calls setupViews, which calls addWebView, which
 * calls loadContent. By default loadContent loads the ad's content string as a URL. Market links
 * are intercepted and sent to the Play Store, falling back to a browser. The @JavascriptInterface
 * methods are mostly empty hooks or finish() calls for subclasses to override. onDestroy releases
 * the WebView, clears the shown flag and sends onStop to the ad's callback.
 */
package ly.persona.sdk;

import app.callbacks.BaseCallbacks;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.internal.partials.PersonalyNetworkBridge;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * AD is the presenter type that subclasses return from getAd; onCreate calls getAd before any view
 * exists, so it must work without views.
 */
abstract class BaseAdActivity<AD extends AdPresenter> extends Activity {

    /**
     * Created in addWebView; set to null by releaseWebView, after which the load methods do
     * nothing.
     */
    @VisibleForTesting
    protected WebView webView;

    /**
     * Unset here; subclasses fill it lazily, as PopupOfferActivity.getOffer does.
     */
    protected AD ad;

    protected RelativeLayout rootLayout;

    protected TextView testModeLabel;

    protected ProgressBar progressBar;

    /**
     * Unused in this class; PopupOfferActivity sets it on the first finished page so that onResume
     * fires only once.
     */
    protected boolean pageLoaded;

    /**
     * Null or empty URLs are ignored.
     */
    protected void loadUrl(String url) {

        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Posting queues the load on the WebView's UI thread, behind any work already pending
        // there, so script-interface threads can call this method.
        webView.post(new Runnable() {

            public void run() {
                webView.setBackgroundColor(Color.WHITE);
               PersonalyNetworkBridge.webviewLoadUrl(webView, url);
            }
        });
    }
    /** Builds the root layout and the main content of the activity. */
    protected void initContent(Bundle savedInstanceState) {

        // A finish() inside validateAdData does not return from this method, so the views are
        // still built and set as content.
        validateAdData();
        setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        rootLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(lp);

        // The layout's children are added in order: the WebView and anything a subclass adds
        // first, then the test label last, so it sits on top.
        setupViews(rootLayout, savedInstanceState);

        addTestModeLabel();

        setContentView(rootLayout);
    }
    /**
     * add progress view inside activity while content not uploaded yet.
     *
     * @param rl current root layout
     */
    protected void addProgressBar(RelativeLayout rl) {


        // The bar starts GONE; showProgress and hideProgress toggle it, and both do nothing until
        // this method has created it.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar = new ProgressBar(getApplicationContext());
        progressBar.setLayoutParams(lp);
        progressBar.setVisibility(View.GONE);
        rl.addView(progressBar);
    }

    /**
     * add related UI needed for ad presentation and add web view to presentation content.
     *
     * @param parent layout which ui references bind to.
     *
     */
    protected void setupViews(RelativeLayout parent, Bundle savedInstanceState) {

        addWebView(parent);
        // progressBar exists only if addProgressBar ran earlier; the WebView added just before
        // would otherwise cover it.
        if (progressBar != null) {
            progressBar.bringToFront();
        }
    }

    protected abstract void validateAdData();

    protected void openLinkUrl(String url) {
        try {
            String pattern = "(?<=[?&]id=)[^&\\n]+";
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(url);
            m.find();
            String androidPackageId = m.group(0);
            openPlayStoreApp(androidPackageId);
        } catch (final Throwable e) {
            try {
                DeviceUtils.openInBrowser(this, url);
            } catch (final Throwable openInBrowserFail) {
                SessionManager.getInstance().loader.logError(openInBrowserFail, "Google Play opening failed with url: " + url);
            }
        }
    }

    /**
     * add web view to presentation and init it.
     *
     * @param parent layout which ui references bind to.
     */
    protected void addWebView(RelativeLayout parent) {

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // -1 is RelativeLayout.TRUE, which switches the centering rule on.
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

        webView = new WebView(this);
        DeviceUtils.configureWebView(this, webView);
        webView.setWebViewClient(createWebViewClient());
        webView.setWebChromeClient(createWebChromeClient());

        // Content starts loading before the WebView is attached to the parent.
        loadContent();

        parent.addView(webView, lp);
    }

    protected void openPlayStoreApp(String androidPackageId) {
        try {
            DeviceUtils.openMarket(this, androidPackageId);
        } catch (final Throwable e) {
            SessionManager.getInstance().loader.logError(e, "Google Play opening failed with androidAppId: " + androidPackageId);
        }
    }

    protected void loadContent() {

        loadUrlPage();
    }

    /**
     * @return set custom callbacks ad host activity.
     */
    protected WebViewClient createWebViewClient() {

        // Market URLs return true so the WebView does not navigate; all other URLs use the default
        // handling. The remaining overrides hand each resource, page finish and response to
        // CreativeInfoManager, and the WebView receives whatever response that call returns.
        return new WebViewClient() {

            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                SdkLogger.debug("shouldOverrideUrlLoading: " + url);
                if (DeviceUtils.isMarketUrl(url)) {
                    openLinkUrl(url);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                CreativeInfoManager.onResourceLoaded("ly.persona.sdk", view, url);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                CreativeInfoManager.onWebViewPageFinished("ly.persona.sdk", view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return CreativeInfoManager.onWebViewResponseWithHeaders("ly.persona.sdk", view, request, super.shouldInterceptRequest(view, request));

            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return CreativeInfoManager.onWebViewResponse("ly.persona.sdk", url, super.shouldInterceptRequest(view, url));
            }
        };
    }

    /**
     * @return chrome client that logs the page's console messages.
     */
    protected WebChromeClient createWebChromeClient() {

        // Returning true marks each console message as handled after logging it as "message at
        // source:line", e.g. "x is undefined at app.js:12".
        return new WebChromeProgressClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

                SdkLogger.logInfo("chromium", consoleMessage.message() + " at " + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber());
                return true;
            }
        };
    }


   /**
    * Unlike loadUrlPage and loadHtmlPage, this loads the content as HTML with a placeholder base
    * URL and an empty history URL. Empty content closes the activity, and a released WebView makes
    * the call do nothing.
    */
   protected void loadBaseHtml() {

        if (webView != null) {
            final String content = getAd().getContent();
            if (TextUtils.isEmpty(content)) {
                finish(); //close ad if content is empty
                return;
            }
           PersonalyNetworkBridge.webviewLoadDataWithBaseURL(webView, "fake://not/needed", content, "text/html", "UTF-8", "");
        }
    }

    /**
     * load the ad content as a url.
     */
    protected void loadUrlPage() {

        if (webView != null) {
            final String content = getAd().getContent();
            if (TextUtils.isEmpty(content)) {
                finish(); //close ad if content is empty
                return;
            }
           PersonalyNetworkBridge.webviewLoadUrl(webView, content);
        }
    }
    /**
     * Loads the content as raw HTML with no base URL.
     */
    protected void loadHtmlPage() {

        if (webView != null) {
            final String content = getAd().getContent();
            if (TextUtils.isEmpty(content)) {
                finish(); //close ad if content is empty
                return;
            }
          PersonalyNetworkBridge.webviewLoadData(webView, content, "text/html", "UTF-8");
        }
    }

    @NonNull
    protected abstract AD getAd();

    /**
     * Callers null-check the result because the ad may have no callback.
     */
    protected BaseCallbacks getCallback() {

        return getAd().getCallback();
    }


    /**
     * Empty hook that onActivityResult runs for request code 138; PopupOfferActivity makes it
     * close the activity.
     */
    protected void onCloseRequested() {

    }

    protected void hideProgress() {

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * show progress bar
     */
    protected void showProgress() {

        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    protected void addTestModeLabel() {

        // The label is created once and reused; it is added to the layout only when test mode is
        // on and the root layout exists.
        if (testModeLabel == null) {
            testModeLabel = new TextView(this);
            testModeLabel.setText("TEST MODE");
            testModeLabel.setTextColor(Color.WHITE);
            testModeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            testModeLabel.setShadowLayer(1.5f, 5.0f, 5.0f, Color.BLACK);
            testModeLabel.setBackgroundColor(Color.parseColor("#59c0c0c0"));
        }

        if (rootLayout != null && SessionManager.getInstance().isTestModeEnabled()) {
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            rootLayout.addView(testModeLabel, lp);
        }
    }

    /**
     * Called from onDestroy; nulling the field makes the later load methods and the null checks
     * skip the WebView.
     */
    protected void releaseWebView() {

        if (webView != null) {
            webView.clearHistory();
            webView.clearCache(true);
            webView.freeMemory();
            webView.destroy();
            webView = null;
        }
    }

    /**
     * click js event callback
     */
    @JavascriptInterface
     @Deprecated
    public void click() {

        // Deprecated script entry point that only forwards to reportClick, which is empty here.
        reportClick();
    }

    /**
     * close the ad presentation.
     */
    @JavascriptInterface
    public void closeAd() {

        finish();
    }

    @JavascriptInterface
    @Deprecated
    public void doAction(String type, String data) {

        // Both arguments are ignored; the call always becomes replay().
        replay();
    }
    /**
     * replay current ad presentation.
     */
    @JavascriptInterface
    public void replay() {

    }
    @JavascriptInterface
    public void reportClick() {

    }
    @JavascriptInterface
    public void reportFinished() {

    }

    /**
     * close the ad presentation.
     */
    @JavascriptInterface
    public void skipAd() {

        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 138:
                onCloseRequested();
                break;
        }
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The ad is marked shown before its views are built, and onDestroy clears the flag again.
        getAd().setShown(true);
        initContent(savedInstanceState);
    }

    @Override
    protected void onDestroy() {

        // The WebView is released first. onStop is delivered only after super.onDestroy has
        // finished.
        releaseWebView();
        final AD ad = getAd();
        if (ad != null) {
            ad.setShown(false);
        }
        super.onDestroy();

        final BaseCallbacks callback = getCallback();
        if (callback != null) {
            callback.onStop();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each touch is reported to DetectTouchUtils before it is dispatched normally.
        DetectTouchUtils.activityOnTouch("ly.persona.sdk", ev);
        return super.dispatchTouchEvent(ev);
    }
}
