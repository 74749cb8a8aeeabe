/*
 * Feeds ad viewability to an OM SDK native ad session. loadVerificationScripts collects the
 * response's omid1 verification entries. The first startTracking builds a session context from
 * them, pairs it with a configuration shared by all instances, registers the view and starts the
 * session. trackImpression sends an impression on that session, and stopTracking finishes and
 * drops it. Every tracking call does nothing until checkOmidSupport has activated OMID, and
 * because that flag is static, one call sets it for all instances.
 */
package com.briletix.adfalcon.android.sdk.viewability.omsdk;

import android.content.Context;
import android.view.View;

import com.iab.omid.library.adfalcon.adsession.AdEvents;
import com.iab.omid.library.adfalcon.adsession.AdSession;
import com.iab.omid.library.adfalcon.adsession.AdSessionConfiguration;
import com.iab.omid.library.adfalcon.adsession.AdSessionContext;
import com.iab.omid.library.adfalcon.adsession.Owner;
import com.iab.omid.library.adfalcon.adsession.VerificationScriptResource;
import com.briletix.adfalcon.android.sdk.response.AdResponse;
import com.briletix.adfalcon.android.sdk.response.VerificationData;
import com.briletix.adfalcon.android.sdk.util.DebugLog;
import com.briletix.adfalcon.android.sdk.viewability.ViewabilityTracker;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class OmSdkViewabilityTracker implements ViewabilityTracker {

    /**
     * Static, so the last checkOmidSupport result enables or disables tracking for every tracker.
     */
    private static boolean omidEnabled = false;
    AdSessionContext sessionContext;
    /**
     * Created lazily on first use and then shared by all instances, with the native owner.
     */
    static AdSessionConfiguration sharedSessionConfiguration;
    /**
     * Filled by loadVerificationScripts and passed to the session context when that context is
     * first built.
     */
    List<VerificationScriptResource> verificationResources = new ArrayList<>();

    private AdSession adSession = null;
    private View adView;

    private void addVerificationScript(String script, String vendor, String params) throws MalformedURLException {
        VerificationScriptResource resource;
        // A null or empty params value selects the parameterless resource. A malformed script
        // address makes new URL throw, and the caller logs it and skips only that entry.
        if (params != null && params.length() > 0) {
            resource = VerificationScriptResource.createVerificationScriptResourceWithParameters(vendor, new URL(script), params);
        } else {
            resource = VerificationScriptResource.createVerificationScriptResourceWithoutParameters(vendor, new URL(script));
        }

        verificationResources.add(resource);
    }

    private void startSession() throws Exception {
        // A session is built only when none exists, and the view is registered only at that point.
        // After stopTracking clears it, the next startTracking builds a new session but reuses the
        // cached context and configuration.
        if (adSession == null) {
            AdSessionContext sessionContext = createSessionContext();
            adSession = AdSession.createAdSession(createSessionConfiguration(), sessionContext);
            adSession.registerAdView(adView);
        }
    }

    private AdSessionConfiguration createSessionConfiguration() throws Exception {
        if (sharedSessionConfiguration == null) {
            sharedSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(Owner.NATIVE, null, false);
        }
        return sharedSessionConfiguration;
    }

    private List<VerificationScriptResource> getVerificationResources() throws Exception {
        return verificationResources;
    }

    private AdSessionContext createSessionContext() throws Exception {
        // Built once per tracker from the verification list and then reused for every later
        // session.
        if (sessionContext == null) {
            sessionContext = AdSessionContext.createNativeAdSessionContext(
                    OmidHelper.getPartner(),
                    OmidHelper.getOmidJsScript(),
                    getVerificationResources(),
                    ""
            );
        }
        return sessionContext;
    }

    @Override
    public void loadVerificationScripts(Context context, AdResponse adResponse) {
        for (VerificationData verificationData : adResponse.getVerifications()) {
            // Only entries whose apiFramework equals "omid1", ignoring case, are used, and a
            // failing entry is logged without stopping the loop.
            if (verificationData.getApiFramework().equalsIgnoreCase("omid1")) {
                try {
                    addVerificationScript(verificationData.getUrl(), verificationData.getVendor(), verificationData.getParams());
                } catch (Exception ex) {
                    DebugLog.logException(ex);
                }
            }
        }
    }

    @Override
    public void checkOmidSupport(Context context) {
        omidEnabled = OmidHelper.activate(context);
    }

    @Override
    public void trackImpression() {
        try {
            if (!omidEnabled) {
                return;
            }
            // Events are created for the session opened by startTracking.
            AdEvents adEvents = AdEvents.createAdEvents(adSession);
            adEvents.impressionOccurred();
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    @Override
    public void startTracking(Object view) {
        try {
            if (!omidEnabled) {
                return;
            }
            adView = (View) view;
            startSession();
            adSession.start();
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    @Override
    public void stopTracking() {
        try {
            if (!omidEnabled) {
                return;
            }
            // The null check makes repeated stops harmless, and clearing the field lets a later
            // startTracking open a fresh session.
            if (this.adSession != null) {
                this.adSession.finish();
                this.adSession = null;
            }
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

}
