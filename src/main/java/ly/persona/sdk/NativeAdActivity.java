/*
 * Shows an ad's tracking page in the inherited WebView and handles the click that the page stands
 * for. onCreate reads the tracking URL, app id and placement id from the launching intent, then at
 * once calls reportClick, which hands the app id to openPlayStoreApp when one is given. The
 * WebView client ends the activity on a market link, opening the link itself only when there is no
 * app id. It also passes page loads, resources and responses to the creative-info manager. The
 * JavaScript interface methods defer to the base class.
 */
package ly.persona.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.internal.partials.PersonalyNetworkBridge;

import ly.persona.sdk.model.SdkException;

public class NativeAdActivity extends BaseAdActivity {

    private String trackingUrl;
    private String appId;
    private String placementId;

    @NonNull
    protected NativeAd getController() {
        // Lazily resolves the inherited ad to the NativeAd for placementId, so placementId must
        // already have been read from the intent.
        if (ad == null) {
            ad = NativeAd.getInstance(placementId);
        }
        return (NativeAd) ad;
    }

    @NonNull
    @Override
    protected AdPresenter getAd() {
        return getController();
    }

    @JavascriptInterface
    @Override
    public void reportFinished() {
        super.reportFinished();
    }

    @Override
    public void reportClick() {
        // Without an app id nothing happens here; a market link loaded by the page is then handled
        // by the WebView client instead.
        if (hasAppId()) {
            openPlayStoreApp(appId);
        }
    }

    @Override
    protected void loadContent() {
        PersonalyNetworkBridge.webviewLoadUrl(webView, trackingUrl);
    }

    @Override
    protected WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                SdkLogger.debug("RedirectUrl: " + url);
                // Market links never load in the WebView: the activity is finished and true is
                // returned. With an app id the link is dropped, since reportClick already handled
                // that app id in onCreate; without one it is opened unless the activity is already
                // finishing. Example: no app id, live activity, market URL gives openLinkUrl(url),
                // finish(), true.
                if (DeviceUtils.isMarketUrl(url)) {
                    if (hasAppId()) {
                        SdkLogger.debug("Redirecting finished");
                    } else if (ActivityUtils.isActivityFinished(NativeAdActivity.this)) {
                        SdkLogger.debug("Activity is Finishing, Redirecting finished");
                    } else {
                        openLinkUrl(url);
                    }
                    NativeAdActivity.this.finish();
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                CreativeInfoManager.onResourceLoaded("ly.persona.sdk",  view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                CreativeInfoManager.onWebViewPageFinished("ly.persona.sdk", view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
                // Both overloads let the creative-info manager inspect the default response and
                // return whatever it gives back.
                return CreativeInfoManager.onWebViewResponseWithHeaders("ly.persona.sdk", webView, webResourceRequest, super.shouldInterceptRequest(webView, webResourceRequest));
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
                return CreativeInfoManager.onWebViewResponse("ly.persona.sdk", url, super.shouldInterceptRequest(webView, url));
            }
        };
    }

    @Override
    protected void validateAdData() {
        // When the controller reports no loaded ad, reports error code 1 to any callback, logs it
        // and finishes the activity.
        if (!getController().isLoaded()) {
            if (getCallback() != null) {
                getCallback().onError(SdkException.create(1, "Use load() first before show()"));
            }
            SdkLogger.error("Use load() first before show()");
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final Intent intent;
        // The extras are read before super.onCreate so the fields are already set while the base
        // creation logic runs.
        intent = getIntent();
        trackingUrl = intent.getStringExtra("trackingUrl");
        appId = intent.getStringExtra("appId");
        placementId = intent.getStringExtra("placementId");
        super.onCreate(savedInstanceState);

        // Runs right after creation, so with an app id the store is asked to open as soon as the
        // activity starts.
        reportClick();
    }

    private boolean hasAppId() {
        return !TextUtils.isEmpty(appId);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @JavascriptInterface
    @Override
    public void closeAd() {
        super.closeAd();
    }

    @JavascriptInterface
    @Override
    @Deprecated
    public void click() {
        super.click();
    }

    @JavascriptInterface
    @Override
    @Deprecated
    public void doAction(String action, String params) {
        super.doAction(action, params);
    }

    @JavascriptInterface
    @Override
    public void replay() {
        super.replay();
    }

    @JavascriptInterface
    @Override
    public void skipAd() {
        super.skipAd();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each touch is reported to the touch detector before normal dispatch, whose result is
        // returned unchanged.
        DetectTouchUtils.activityOnTouch("ly.persona.sdk",ev);
        return super.dispatchTouchEvent(ev);
    }
}
