/*
 * Runs OMID measurement for an HTML ad shown in a WebView. injectScript puts the OMID service
 * script into the ad markup. Tracking then starts once several conditions hold: checkAvailability
 * has reported OMID available, setWebView has stored a view, and onPageLoaded has marked the page
 * loaded. startTracking then creates an HTML session on the view, but only while that view has a
 * parent. The javascriptOwner flag decides whether impressions belong to the ad's JavaScript or
 * are sent natively by onImpression, and stopTracking finishes the session and clears it so a
 * later startTracking can open a new one.
 */
package com.briletix.adfalcon.android.sdk.viewability.omsdk;

import android.content.Context;
import android.webkit.WebView;

import com.iab.omid.library.adfalcon.ScriptInjector;
import com.iab.omid.library.adfalcon.adsession.AdEvents;
import com.iab.omid.library.adfalcon.adsession.AdSession;
import com.iab.omid.library.adfalcon.adsession.AdSessionConfiguration;
import com.iab.omid.library.adfalcon.adsession.AdSessionContext;
import com.iab.omid.library.adfalcon.adsession.Owner;
import com.briletix.adfalcon.android.sdk.util.DebugLog;
import com.briletix.adfalcon.android.sdk.viewability.ViewabilityTracker;

public class OmidWebTracker implements ViewabilityTracker {

    private AdSession adSession = null;
    private AdEvents adEvents = null;
    private static boolean omidAvailable;
    private WebView webView;
    private boolean pageLoaded = false;
    private boolean impressionSent = false;
    /**
     * Set when onImpression runs before a session exists or when sending the impression throws.
     */
    private boolean impressionPending = false;
    private boolean javascriptOwner = false;

    private void startSession(WebView webView) {
        try {
            // Returns early if a session exists; errors are only printed, so after a failure
            // adSession stays null and the start call in startTracking throws an exception that it
            // catches.
            if (adSession != null) {
                return;
            }
            AdSessionContext sessionContext = createSessionContext(webView);
            AdSessionConfiguration sessionConfiguration = createSessionConfiguration();
            adSession = AdSession.createAdSession(sessionConfiguration, sessionContext);

            adSession.registerAdView(webView);

            adEvents = AdEvents.createAdEvents(adSession);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Create session context
     */

    private AdSessionContext createSessionContext(WebView webView) {
        String contentUrl = "";
        // HTML session context built on the given WebView with an empty content URL.
        AdSessionContext adSessionContext = AdSessionContext.createHtmlAdSessionContext(OmidHelper.getPartner(), webView, contentUrl);
        return adSessionContext;
    }

    /**
     * This is how we let OMID know who owns the impression tracking.
     */


    private AdSessionConfiguration createSessionConfiguration() {
        // Let OMID SDK know whose responsibility it will be to
        // send impression events and accept measurement related transactions.
        Owner impressionOwner = Owner.NATIVE;
        // By default the impression is native and no one owns video events; the JavaScript owner
        // flag switches both to JAVASCRIPT. The flag is read only here, so setJavascriptOwner must
        // be called before the session is created.
        Owner videoEventsOwner = Owner.NONE;
        boolean isolateVerificationScripts = false;
        if (isJavaScriptOwner()) {
            impressionOwner = Owner.JAVASCRIPT;
            videoEventsOwner = impressionOwner;
        }

        AdSessionConfiguration adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(impressionOwner, videoEventsOwner, isolateVerificationScripts);
        return adSessionConfiguration;
    }


    @Override
    public void checkAvailability(Context context) {
        omidAvailable = OmidHelper.checkAvailability(context);
    }

    @Override
    public void onImpression() {
        try {
            if (!omidAvailable) {
                return;
            }
            // A native impression is sent at most once per tracker, and never when the ad's
            // JavaScript owns impressions.
            if (!isJavaScriptOwner() && !impressionSent) {
                if (adEvents == null) {
                    impressionPending = true;
                    return;
                }
                adEvents.impressionOccurred();
                impressionSent = true;
                DebugLog.logDebug("OM-impressionOccurred-" + adSession);
            }
        } catch (Exception exception) {
            impressionPending = true;
            exception.printStackTrace();
        }
    }

    @Override
    public String getOmidScript() {
        return OmidHelper.getOmidScript();
    }

    @Override
    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    @Override
    public String injectScript(String content) {
        try {
            // If injection throws, the markup is returned unchanged, without the OMID script.
            return ScriptInjector.injectScriptContentIntoHtml(getOmidScript(), content);
        } catch (Exception exception) {
            exception.printStackTrace();
            return content;
        }
    }

    @Override
    public void startTracking(Object webView) {
        try {
            if (!omidAvailable) {
                return;
            }
            if (!pageLoaded) {
                return;
            }
            // The parent check reads the view stored by setWebView, so that call must come first;
            // the session itself is built on the argument.
            if (pageLoaded && adSession == null && this.webView.getParent() != null) {
                startSession((WebView) webView);
                adSession.start();

                DebugLog.logDebug("OM-startTracking-" + adSession);
            }
        } catch (Exception exception) {
            exception.printStackTrace();

        }
    }

    @Override
    public void stopTracking() {
        try {
            if (!omidAvailable) {
                return;
            }

            if (null != adSession) {
                DebugLog.logDebug("OM-stopTracking-" + adSession);
                adSession.finish();
                // Clearing the field lets a later startTracking create a fresh session.
                adSession = null;
                webView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 1000);
            }
        } catch (Exception exception) {
            exception.printStackTrace();

        }
    }

    @Override
    public void onPageLoaded(WebView webView, String url) {
        try {
            // The flag is set before calling startTracking because startTracking returns early
            // until the page is marked loaded.
            pageLoaded = true;
            startTracking(webView);
        } catch (Exception exception) {
            exception.printStackTrace();

        }
    }

    @Override
    public boolean isJavaScriptOwner() {
        return javascriptOwner;
    }

    @Override
    public void setJavascriptOwner(boolean javascriptOwner) {
        this.javascriptOwner = javascriptOwner;
    }
}
