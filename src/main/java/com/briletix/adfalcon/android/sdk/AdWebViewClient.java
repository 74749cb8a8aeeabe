/*
 * A WebView client for ad content that reports load results and handles taps on links in the ad. A
 * pageFinished flag splits its life into two phases. Before the first page finishes, errors go to
 * the controller as load failures and navigations load inside the WebView. After it finishes, the
 * callback has already fired once and each URL navigation counts as a click: trackers are sent,
 * and UrlActionHandler opens the URL while the controller is told about in-app or out-of-app
 * opens. Resource loads and intercepted responses are also passed to CreativeInfoManager.
 */
package com.briletix.adfalcon.android.sdk;

import android.content.Context;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.briletix.adfalcon.android.sdk.helper.TrackerHelper;
import com.briletix.adfalcon.android.sdk.handler.UrlActionHandler;
import com.briletix.adfalcon.android.sdk.response.AdAction;
import com.briletix.adfalcon.android.sdk.urlactions.ActionCategory;
import com.briletix.adfalcon.android.sdk.urlactions.OpenTarget;
import com.briletix.adfalcon.android.sdk.urlactions.UrlActionListener;
import com.briletix.adfalcon.android.sdk.util.DebugLog;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.utils.Logger;

import java.lang.ref.SoftReference;

public class AdWebViewClient extends BaseWebViewClient {


    private AdController adController;
    /**
     * False until the first page finish, then stays true; it gates error reporting, click handling
     * and the one-time page-loaded callback.
     */
    private boolean pageFinished;
    /**
     * A soft reference, so the context can be reclaimed under memory pressure; getContext then
     * returns null.
     */
    private SoftReference<Context> contextRef;
    private WebLoadCallback callback;

    /**
     * Setup is wrapped so a failure is logged instead of thrown, which leaves fields unset.
     */
    public AdWebViewClient(Context context, AdController controller, WebLoadCallback callback, int taskId) {
        super(taskId);
        try {
            setContext(context);
            setAdController(controller);
            setCallback(callback);
        } catch (Exception e) {
            AdLogger.error("ADFWebViewClient->constr->" + e.toString());
        }
    }

    public AdWebViewClient(Context context, AdController controller, WebLoadCallback callback, int taskId, boolean passScript) {
        super(taskId, passScript);
        try {
            setContext(context);
            setAdController(controller);
            setCallback(callback);
        } catch (Exception e) {
            AdLogger.error("ADFWebViewClient->constr->" + e.toString());
        }
    }

    private void setAdController(AdController controller) {
        adController = controller;
    }

    private void setPageFinished(boolean value) {
        pageFinished = value;
    }

    private AdController getAdController() {
        return adController;
    }

    private boolean isPageFinished() {
        return pageFinished;
    }

    public void setContext(Context value) {
        contextRef = new SoftReference<Context>(value);
    }

    public void setCallback(WebLoadCallback value) {
        callback = value;
    }

    public WebLoadCallback getCallback() {
        return callback;
    }

    public Context getContext() {
        if (contextRef == null) {
            return null;
        }
        return contextRef.get();
    }

    @Override
    public void onReceivedError(WebView view, final int errorCode, final String description, final String failingUrl) {
        try {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Only errors before the first page finish count as a load failure; later errors reach
            // just the base class.
            if (!isPageFinished() && getAdController() != null) {
               getAdController().onLoadFailed(new Exception("errorCode: " + errorCode + ", description: " + description));
            }
        } catch (Exception e) {
            AdLogger.error("ADFWebViewClient->onReceivedError->" + e.toString());
        }
    }

    @Override
    public void onPageBegin(WebView webView){
    }

    @Override
    public void onLoadResource(WebView webView, String url) {
        super.onLoadResource(webView, url);
        com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager.onResourceLoaded("com.briletix.adfalcon.android.sdk", webView, url);

    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        Logger.d("AdFalcon|SafeDK: Execution> Lcom/briletix/adfalcon/android/sdk/o0OO00O;->onPageFinished(Landroid/webkit/WebView;Ljava/lang/String;)V");
        com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager.onWebViewPageFinished("com.briletix.adfalcon.android.sdk", webView, url);
        handlePageFinished(webView, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        try {
            // Returning false lets the WebView load the URL itself, so redirects during the first
            // load and loads in a detached view are not treated as clicks.
            if (!isPageFinished() || webView.getParent() == null) {
                return false;
            }

            boolean handled = false;

            // Send reporting trackers for the click
            try {
                // Click trackers are sent before the clickable check, so a click is reported even
                // when the view will not open it; tracker errors are logged and do not block
                // navigation.
                if (this.getAdController() != null) {
                    AdAction action = this.getAdController().getAdView().getResponse().getAction();
                    if (action != null && action.getTrackers().size() > 0) {
                        TrackerHelper helper = new TrackerHelper(getAdController().getAdView().getContext(), action.getTrackers());
                        helper.sendTrackers(getAdController().getAdView().getResponse().getTrackingInfo(), url);
                    }
                }
            } catch (Exception e) {
                DebugLog.logException(e);
            }

            // A non-clickable view consumes the navigation, so nothing loads or opens.
            if (!webView.isClickable()) {
                return true;
            }

            UrlActionHandler handler = new UrlActionHandler();
            UrlActionListener listener = new UrlActionListener() {
                @Override
                public void onActionHandled(OpenTarget openTarget, ActionCategory category) {
                    try {
                        switch (openTarget) {
                            case IN_APP:
                                // The in-app browser opens only for non-media-player actions while
                                // the controller is in NORMAL mode; currentController is set
                                // before prepareInAppBrowser so the browser can reach the
                                // controller.
                                if (getAdController() != null && category != ActionCategory.MEDIA_PLAYER && getAdController().getAdViewAction() == AdController.AdViewAction.NORMAL) {
                                    // Keep track of current running controller.
                                    ADFBrowser.currentController = getAdController();
                                    getAdController().prepareInAppBrowser();
                                    getAdController().onInAppBrowserOpened();
                                }
                                break;
                            case OUT_APP:
                                if (getAdController() != null) {
                                    getAdController().onLeaveApplication();
                                }
                                break;
                        }
                    } catch (Exception e) {
                        AdLogger.error("ADFWebViewClient->shouldOverrideUrlLoading->onSuccess:" + e.toString());
                    }
                }

                @Override
                public void onActionFailed() {
                }
            };

            // Defaults to false when there is no controller; otherwise it is the inverse of the
            // response's block setting.
            boolean backgroundActionsAllowed = false;
            if (getAdController() != null) {
                backgroundActionsAllowed = !getAdController().getAdView().getResponse().getSettings().isBackgroundActionsBlocked();
            }
            boolean fromBrowser = false;
            // True when this client runs inside the ADFBrowser activity; a null context leaves it
            // false.
            if (getContext() != null && getContext() instanceof ADFBrowser) {
                fromBrowser = true;
            }

            handled = handler.handleUrl(getContext(), url, fromBrowser, backgroundActionsAllowed, listener, webView);
            return handled;
        } catch (Exception e) {
            AdLogger.error("ADFWebViewClient->shouldOverrideUrlLoading->" + e.toString());
        }
        // After any exception the WebView loads the URL itself.
        return false;
    }

    public void handlePageFinished(WebView webView, String url) {
        try {
            super.onPageFinished(webView, url);
            // onPageLoaded fires only on the first finish; later finishes, such as navigations,
            // just keep the flag true.
            if (!isPageFinished() && getCallback() != null) {
                getCallback().onPageLoaded();
            }
            setPageFinished(true);
        } catch (Exception e) {
            AdLogger.error("ADFWebViewClient->onPageFinished->" + e.toString());
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
        // The base response is passed through CreativeInfoManager, and whatever it returns is what
        // the WebView uses.
        return CreativeInfoManager.onWebViewResponseWithHeaders("com.briletix.adfalcon.android.sdk", webView, request, super.shouldInterceptRequest(webView, request));
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
        return CreativeInfoManager.onWebViewResponse("com.briletix.adfalcon.android.sdk", url, super.shouldInterceptRequest(webView, url));
    }
}
