/*
 * Hosts the offer wall page in a web view, filling BaseAdActivity's hooks. It adds a progress bar
 * and shows it while loading, fires onCreate, and finishes early when the ad is not available.
 * Load errors report code 3, and market links are handed to openLinkUrl. onHalfLoaded hides the
 * bar and fires onPause, and a finished page fires onResume. Resource loads and responses are
 * reported to CreativeInfoManager. The ad is looked up lazily from the "OfferWallAd" intent extra.
 * The JavaScript bridge methods only delegate to the base class.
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

public final class OfferWallActivity extends BaseAdActivity {

    @Override
    protected void setupViews(RelativeLayout rootLayout, Bundle savedInstanceState) {
        addProgressBar(rootLayout);
        super.setupViews(rootLayout, savedInstanceState);
    }

    @Override
    protected void validateAdData() {
        // When unavailable, the error callback fires and the activity finishes, with no return
        // needed since nothing follows.
        if (!getOfferWallAd().isAvailable()) {
            if (getCallback() != null) {
                getCallback().onError(SdkException.create(1, "You need to setAppId() first"));
            }
            SdkLogger.error("You need to setAppId() first");
            finish();
        }
    }

    @Override
    protected void loadContent() {
        // The bar stays visible until onHalfLoaded hides it.
        showProgress();
        if (getCallback() != null) {
            getCallback().onCreate();
        }
        super.loadContent();
    }

    @Override
    protected WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Reports code 3 to the callback but leaves the activity open.
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (getCallback() != null) {
                    getCallback().onError(SdkException.create(3, "Error while loading"));
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                SdkLogger.debug("shouldOverrideUrlLoading: " + url);
                // Returning true keeps the web view from loading market links itself. All other
                // URLs get default handling.
                if (DeviceUtils.isMarketUrl(url)) {
                    openLinkUrl(url);
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                CreativeInfoManager.onResourceLoaded("ly.persona.sdk", view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.d("Personaly|SafeDK: Execution> Lly/persona/sdk/OfferWallActivity$OooO00o;->onPageFinished(Landroid/webkit/WebView;Ljava/lang/String;)V");
                // This runs after the onPause fired at half load, so callbacks arrive as onCreate,
                // onPause, onResume.
                CreativeInfoManager.onWebViewPageFinished("ly.persona.sdk", view, url);
                super.onPageFinished(view, url);
                if (getCallback() != null) {
                    getCallback().onResume();
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // The default response is passed through CreativeInfoManager, and its return value
                // is what the web view uses. The URL-only overload below does the same.
                return CreativeInfoManager.onWebViewResponseWithHeaders("ly.persona.sdk", view, request,
                        super.shouldInterceptRequest(view, request));
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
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
                // Hides the bar that loadContent showed.
                hideProgress();
                if (getCallback() != null) {
                    getCallback().onPause();
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                SdkLogger.logInfo("chromium", consoleMessage.message() + " at " + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber());
                // Returning true marks the message as handled, so the web view does not log it
                // again itself.
                return true;
            }
        };
    }

    @NonNull
    @Override
    protected AdPresenter getAd() {
        return getOfferWallAd();
    }

    @NonNull
    protected OfferWallAd getOfferWallAd() {
        // Set once from the intent extra, and later calls reuse the field.
        if (ad == null) {
            ad = OfferWallAd.getInstance(getIntent().getStringExtra("OfferWallAd"));
        }
        return (OfferWallAd) ad;
    }

    @Override
    @JavascriptInterface
    public void reportFinished() {
        // These overrides exist to carry @JavascriptInterface. Without that annotation, WebView on
        // API 17 and later does not expose the method to page scripts.
        super.reportFinished();
    }

    @Override
    @JavascriptInterface
    public void reportClick() {
        super.reportClick();
    }

    @Override
    @JavascriptInterface
    public void closeAd() {
        super.closeAd();
    }

    @Override
    @JavascriptInterface
    public void replay() {
        super.replay();
    }

    @Override
    @JavascriptInterface
    public void skipAd() {
        super.skipAd();
    }

    @Override
    @JavascriptInterface
    @Deprecated
    public void click() {
        super.click();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    @JavascriptInterface
    @Deprecated
    public void doAction(String action, String actionEntryId) {
        super.doAction(action, actionEntryId);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each touch is reported before normal dispatch, and dispatch's result is returned
        // unchanged.
        DetectTouchUtils.activityOnTouch("ly.persona.sdk", ev);
        return super.dispatchTouchEvent(ev);
    }
}
