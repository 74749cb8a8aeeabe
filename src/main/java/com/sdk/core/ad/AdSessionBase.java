/*
 * Shared base for ad sessions that forwards session start, visibility, volume, app-state and media
 * calls to the WebViewBridge singleton, each aimed at whatever WebView the current webViewRef
 * holds. The constructor runs initialize, which records the start time and the idle state. A
 * subclass then attaches a WebView through setWebView, and startSession or startSessionWithData
 * sends the context built from AdSessionContext. Visibility reports stamped before the start time
 * are dropped, and onNotVisible also drops repeats while the state is already not visible.
 */
package com.sdk.core.ad;

import webview.WebViewRef;

import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.sdk.core.session.AdEvent;
import com.sdk.core.session.AdSessionContext;
import com.sdk.core.session.AdSessionHandle;
import com.sdk.core.session.AdSessionImpl;
import com.sdk.core.session.VerificationScriptResource;
import com.sdk.core.session.media.AdEvents;
import com.sdk.core.internal.ContextHolder;
import com.sdk.core.internal.WebViewBridge;
import com.callazo.util.Clock;
import com.callazo.util.DeviceInfo;
import com.callazo.util.JsonHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Internal helper class to allow for a common base class
 * between its public subclasses.
 * Provides common actions like onVisible, etc
 */
public abstract class AdSessionBase {
    /**
     * Starts as a holder of null, so getWebView returns null until a subclass calls setWebView.
     */
    private WebViewRef webViewRef;
    /**
     * Idle after initialize, then set by onVisible and onNotVisible; only onNotVisible reads it,
     * to skip repeated not-visible reports.
     */
    private AdState adState;
    private AdSessionHandle adEvents;

    /**
     * Clock.nanoTime() taken in initialize; visibility events whose time is earlier are ignored,
     * so callers must pass times from the same clock.
     */
    private long startTime;

    private AdEvents adConfig;

    enum AdState {
        AD_STATE_IDLE,
        AD_STATE_VISIBLE,
        AD_STATE_NOTVISIBLE
    }

    /**
     * initialize runs before the reference is created, so startTime and adState are set even if no
     * WebView is ever attached.
     */
    public AdSessionBase() {
        initialize();
        webViewRef = new WebViewRef(null);

    }

    public void sendError(String msg) {
        WebViewBridge.getInstance().publishMediaEvent(getWebView(), msg, null);
    }

    public void onStart() {
    }

    public void setVolume(float volume) {
        WebViewBridge.getInstance().setDeviceVolume(getWebView(), volume);
    }

    /**
     * Package-private, so only classes in this package attach a WebView; each call replaces the
     * holder instead of updating it.
     */
    void setWebView(WebView webView) {
        this.webViewRef = new WebViewRef(webView);
    }

    public void setAdConfig(AdEvents adEvents) {
        this.adConfig = adEvents;
    }

    public void sendAdEvent(AdEvent event) {
        WebViewBridge.getInstance().init(getWebView(), event.toJson());
    }

    public void setAdEvents(AdSessionHandle adEvents) {
        this.adEvents = adEvents;
    }

    /**
     * Sends no extra data; a subclass that needs to pass data overrides this and calls
     * startSessionWithData.
     */
    public void startSession(AdSessionImpl adSession, AdSessionContext context) {
        startSessionWithData(adSession, context, null);
    }

    /**
     * Builds two objects for the bridge. The first is the session context, from the
     * AdSessionContext plus the app's package name from ContextHolder. The second holds
     * verification parameters keyed by each script's vendor key. Both go to the current WebView
     * with sessionId and data, which may be null, as startSession passes it.
     */
    protected void startSessionWithData(final AdSessionImpl adSession, final AdSessionContext context, JSONObject data) {

        String sessionId = adSession.getAdSessionId();

        JSONObject sessionContext = new JSONObject();
        JsonHelper.putSafely(sessionContext, "environment", "app");
        JsonHelper.putSafely(sessionContext, "adSessionType", context.getContextType());
        JsonHelper.putSafely(sessionContext, "deviceInfo", DeviceInfo.getDeviceInfo());

        JSONArray supports = new JSONArray();
        supports.put("clid");
        supports.put("vlid");

        JsonHelper.putSafely(sessionContext, "supports", supports);

        JSONObject native_ = new JSONObject();
        JsonHelper.putSafely(native_, "partnerName", context.getPartner().getName());
        JsonHelper.putSafely(native_, "partnerVersion", context.getPartner().getVersion());
        JsonHelper.putSafely(sessionContext, "omidNativeInfo", native_);

        JSONObject app = new JSONObject();
        JsonHelper.putSafely(app, "libraryVersion", "1.3.26-Acme2");
        JsonHelper.putSafely(app, "appId", ContextHolder.getInstance().getContext().getApplicationContext().getPackageName());
        JsonHelper.putSafely(sessionContext, "app", app);

        // contentUrl and customReferenceData are written only when present, so otherwise the keys
        // are absent rather than null.
        if (context.getOptionalData() != null) {
            JsonHelper.putSafely(sessionContext, "contentUrl", context.getOptionalData());
        }

        if (context.getCustomReferenceData() != null) {
            JsonHelper.putSafely(sessionContext, "customReferenceData", context.getCustomReferenceData());
        }


        JSONObject verificationParams = new JSONObject();
        for (VerificationScriptResource resource : context.getVerificationScripts()) {
            JsonHelper.putSafely(verificationParams, resource.getVendorKey(), resource.getVerificationParameters());
        }

        WebViewBridge.getInstance().startSession(getWebView(), sessionId, sessionContext, verificationParams, data);
    }

    /**
     * Unlike onNotVisible, this forwards every report at or after startTime, even when the state
     * is already visible.
     */
    public void onVisible(String contact_viewhistory, long time) {
        if (time >= startTime) {
            this.adState = AdState.AD_STATE_VISIBLE;
            WebViewBridge.getInstance().setNativeViewHierarchy(getWebView(), contact_viewhistory);
        }
    }

    public void sendEventWithData(String event, JSONObject data) {
        WebViewBridge.getInstance().publishMediaEvent(getWebView(), event, data);
    }

    public void sendData(@NonNull JSONObject data) {
        WebViewBridge.getInstance().publishLoadedWithData(getWebView(), data);
    }

    public void clearWebViewRef() {
        this.webViewRef.clear();
    }

    /**
     * Skipped entirely when no WebView is attached; true maps to foregrounded and false to
     * backgrounded.
     */
    public void notifyAppState(boolean foreground) {
        if (hasWebView()) {
            String state = foreground ? "foregrounded" : "backgrounded";
            WebViewBridge.getInstance().setState(getWebView(), state);
        }
    }

    /**
     * Example with startTime 100: a report at 150 is forwarded and sets NOTVISIBLE, one at 200 is
     * skipped, onVisible at 250 changes the state, and a report at 300 is forwarded again; a
     * report at 90 is skipped.
     */
    public void onNotVisible(String contact_viewhistory, long time) {
        if (time >= startTime && this.adState != AdState.AD_STATE_NOTVISIBLE) {
            this.adState = AdState.AD_STATE_NOTVISIBLE;
            WebViewBridge.getInstance().setNativeViewHierarchy(getWebView(), contact_viewhistory);
        }
    }

    public WebView getWebView() {
        return this.webViewRef.get();
    }

    public AdEvents getAdConfig() {
        return this.adConfig;
    }

    public AdSessionHandle getAdEvents() {
        return this.adEvents;
    }

    public boolean hasWebView() {
        return this.webViewRef.get() != null;
    }

    public void pauseAd() {
        WebViewBridge.getInstance().publishImpression(getWebView());
    }

    public void resumeAd() {
        WebViewBridge.getInstance().finishSession(getWebView());
    }

    public void finishAd() {
        WebViewBridge.getInstance().publishLoaded(getWebView());
    }

    /**
     * Public, so calling it again restarts the clock: later visibility reports must be stamped at
     * or after the new start, and the state returns to idle.
     */
    public void initialize() {
        startTime = Clock.nanoTime();
        adState = AdState.AD_STATE_IDLE;
    }
}
