/*
 * Shows a popup offer in a transparent WebView over whatever is behind the activity. getOffer
 * resolves the PopupOfferAd from the intent extra "PopupOfferAd" and caches it in the inherited ad
 * field. Once the base views exist, initOffer tracks an impression with the banner URL. The first
 * finished page fires the callback's onResume. A click from the page tracks the click and loads
 * the offer's link URL into the same WebView. Load errors are reported with code 3, and an
 * unavailable offer is reported with code 1 and closes the activity.
 */
package ly.persona.sdk;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.utils.Logger;

public final class PopupOfferActivity extends BaseAdActivity {

    @Override
    protected void setupViews(RelativeLayout parent, Bundle savedInstanceState) {
        super.setupViews(parent, savedInstanceState);
        initOffer();
    }

    /**
     *
     * @param p current root layout
     */
    @Override
    protected void addWebView(RelativeLayout p) {
        super.addWebView(p);
        // The WebView, the root layout and the window background are all made transparent, so only
        // the page's own pixels cover the screen behind.
        webView.setBackgroundColor(Color.TRANSPARENT);
        p.setBackgroundColor(Color.TRANSPARENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    @Override
    protected void validateAdData() {
        PopupOfferAd offer = getOffer();
        // Runs first in initContent; finish() here does not stop the views from being built
        // afterwards.
        if (!offer.isAvailable()) {
            if (getCallback() != null) {
                getCallback().onError(ly.persona.sdk.model.SdkException.create(1, "placementId should not be empty."));
            }
            SdkLogger.error("placementId should not be empty.");
            finish();
        }
    }


    protected WebViewClient createWebViewClient() {

        // This client does not override shouldOverrideUrlLoading, so market links are caught only
        // in handlePageFinished, after the page has loaded.
        return new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Each reported load error produces its own onError call.
                if (getCallback() != null) {
                    getCallback().onError(ly.persona.sdk.model.SdkException.create(3, "Error while loading"));
                }
            }

            public void handlePageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if (getCallback() != null) {
                    // pageLoaded lives on the activity, so onResume fires once per activity even
                    // when clicks load further pages.
                    if (!pageLoaded) {
                        getCallback().onResume();
                        pageLoaded = true;
                    }
                }

                if (DeviceUtils.isMarketUrl(url)) {
                    openLinkUrl(url);
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                CreativeInfoManager.onResourceLoaded("ly.persona.sdk", view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.d("AdSdk|SafeDK: Execution> Lly/persona/sdk/PopupOfferActivity$OooO00o;->onPageFinished(Landroid/webkit/WebView;Ljava/lang/String;)V");
                CreativeInfoManager.onWebViewPageFinished("ly.persona.sdk", view, url);
                handlePageFinished(view, url);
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

    @NonNull
    @Override
    protected AdPresenter getAd() {

        return getOffer();
    }

    @Override
    protected void onCloseRequested() {
        finish();
    }

    @NonNull
    protected PopupOfferAd getOffer() {

        // The ad is resolved from the intent on the first call and cached for every later call.
        if (ad == null) {
            ad = PopupOfferAd.getInstance(getIntent().getStringExtra("PopupOfferAd"));
        }
        return (PopupOfferAd) ad;
    }

    /**
     * passes the banner url to the offer once the views are set up.
     */
    protected void initOffer() {
        getOffer().trackImpression(getOffer().getBannerUrl());
    }
    @JavascriptInterface
    public void click(String params) {
        // The params string is ignored.
        click();
    }
    @Override
    @JavascriptInterface
    public void closeAd() {
        super.closeAd();
    }
    @Override
    @JavascriptInterface
    @Deprecated
    public void doAction(String type, String data) {
        super.doAction(type, data);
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
        // A reported click is handled like a direct click, including click tracking.
        click();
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

    @Override
    @JavascriptInterface
    public void click() {

        // Tracking happens even when the link URL is empty; in that case loadUrl ignores the URL
        // and the page stays as it is.
        final String url = getOffer().getLinkUrl();

        getOffer().trackClick(getOffer().getBannerUrl());

        loadUrl(url);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        DetectTouchUtils.activityOnTouch("ly.persona.sdk", ev);
        return super.dispatchTouchEvent(ev);
    }

}
