/*
 * Shows an app-wall ad inside a WebView. Setup adds a progress bar, runs the base setup and then
 * records an impression, while validation ends the activity with an error if the ad isn't loaded.
 * Loading content shows progress and loads the HTML page. The WebView client reports load errors
 * and page completion to the callback, sends market links to openLinkUrl and passes resources,
 * finished pages and responses to CreativeInfoManager. The chrome client hides progress on
 * half-load, and the JavaScript-exposed methods forward to the base class.
 */
package ly.persona.sdk;

import android.os.Bundle;
import android.view.MotionEvent;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.utils.Logger;

import ly.persona.sdk.model.SdkException;

public class AppWallActivity extends BaseAdActivity {

    @Override
    protected void setupViews(RelativeLayout contentLayout, Bundle savedInstanceState) {
        addProgressBar(contentLayout);
        super.setupViews(contentLayout, savedInstanceState);
        // Runs after the base setup, once per setupViews call, using the entity name of the same
        // cached AppWallAd.
        applyAdState();
    }

    @Override
    protected void validateAdData() {
        // When the ad isn't ready, the callback (if set) gets error code 1, the message is logged
        // and the activity finishes; a ready ad passes with no action.
        if (!getAppWallAd().isReady()) {
            if (getCallback() != null) {
                getCallback().onError(SdkException.create(1, "Use load() first before show()"));
            }
            SdkLogger.error("Use load() first before show()");
            finish();
        }
    }

    @Override
    protected void loadContent() {
        showProgress();
        loadHtmlPage();
    }

    @Override
    protected WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any error reported through this older callback form becomes error code 3;
                // errorCode, description and failingUrl are not passed on.
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (getCallback() != null) {
                    getCallback().onError(SdkException.create(3, "Error while loading"));
                }
            }

            // Page-finished handling, called from the instrumented onPageFinished below
            public void handlePageFinished(WebView view, String url) {
                // The super call lives here because the onPageFinished override below doesn't make
                // it; the callback then gets onResume.
                super.onPageFinished(view, url);
                if (getCallback() != null) {
                    getCallback().onResume();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                SdkLogger.debug("shouldOverrideUrlLoading: " + url);
                // Market URLs open through openLinkUrl, and returning true tells the WebView the
                // load is handled; other URLs fall back to default handling.
                if (DeviceUtils.isMarketUrl(url)) {
                    openLinkUrl(url);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                // Each loaded resource URL is reported with this SDK's package name.
                CreativeInfoManager.onResourceLoaded("ly.persona.sdk", view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.d("Personaly|SafeDK: Execution> Lly/persona/sdk/AppWallActivity$OooO00o;->onPageFinished(Landroid/webkit/WebView;Ljava/lang/String;)V");
                // CreativeInfoManager hears of the finished page before handlePageFinished runs
                // the super call and notifies the callback.
                CreativeInfoManager.onWebViewPageFinished("ly.persona.sdk", view, url);
                handlePageFinished(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // The default response from super is handed to CreativeInfoManager, and whatever
                // it returns becomes the response; this overload includes the request with its
                // headers.
                return CreativeInfoManager.onWebViewResponseWithHeaders("ly.persona.sdk", view, request,
                        super.shouldInterceptRequest(view, request));
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // URL-string overload: only the URL and the default response are passed on, not
                // the view.
                return CreativeInfoManager.onWebViewResponse("ly.persona.sdk", url,
                        super.shouldInterceptRequest(view, url));
            }
        };
    }

    @Override
    protected WebChromeClient createWebChromeClient() {
        return new WebChromeProgressClient() {
            @Override
            public void onHalfLoaded() {
                // Called by WebChromeProgressClient at half-load: progress is hidden and, if a
                // callback is set, onPause fires.
                hideProgress();
                if (getCallback() != null) {
                    getCallback().onPause();
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Console output is logged under the chromium tag as message at source:line;
                // returning true marks it as handled.
                SdkLogger.logInfo("chromium",
                        consoleMessage.message() + " at " + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber());
                return true;
            }
        };
    }

    @Override
    @NonNull
    protected AdPresenter getAd() {
        return getAppWallAd();
    }

    @NonNull
    protected AppWallAd getAppWallAd() {
        // Resolves the ad from the AppWallAd intent extra on first use and caches it in the
        // inherited ad field; the cast expects that field to hold an AppWallAd.
        if (ad == null) {
            ad = AppWallAd.getInstance(getIntent().getStringExtra("AppWallAd"));
        }
        return (AppWallAd) ad;
    }

    protected void applyAdState() {
        getAppWallAd().trackImpression(getAppWallAd().getEntityName());
    }

    @Override
    @Deprecated
    @JavascriptInterface
    public void click() {
        super.click();
    }

    @Override
    @JavascriptInterface
    public void closeAd() {
        super.closeAd();
    }

    @Override
    @Deprecated
    @JavascriptInterface
    public void doAction(String target, String params) {
        super.doAction(target, params);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    @JavascriptInterface
    public void replay() {
        super.replay();
    }

    @Override
    @JavascriptInterface
    public void reportClick() {
        super.reportClick();
    }

    @Override
    @JavascriptInterface
    public void reportFinished() {
        super.reportFinished();
    }

    @Override
    @JavascriptInterface
    public void skipAd() {
        super.skipAd();
    }

    @JavascriptInterface
    public void reportClick(String markup) {
        // The markup is parsed as campaign JSON; if isValid rejects it nothing happens, otherwise
        // a click for its campaignId is tracked and then its trackingUrl is loaded.
        AdMarkup.Campaign data = AdMarkup.Campaign.fromJson(markup);
        if (AdMarkup.Campaign.isValid(data)) {
            getAppWallAd().trackClick(data.campaignId, getAppWallAd().getEntityName());
            loadUrl(data.trackingUrl);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Each touch is reported to DetectTouchUtils before normal dispatch, and the base result
        // is returned.
        DetectTouchUtils.activityOnTouch("ly.persona.sdk", event);
        return super.dispatchTouchEvent(event);
    }
}
