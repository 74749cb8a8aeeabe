package com.sdk.core.session;

import androidx.annotation.NonNull;

import com.sdk.ads.measurement.core.session.media.VastProperties;
import com.sdk.ads.measurement.core.utils.Checks;

public final class AdSessionHandle {

    /**
     * AdSession handled by this object
     */
    private final AdSessionImpl session;

    /**
     * Creates a AdSessionHandle for the given AdSession
     *
     * @param session AdSession handled by this AdSessionHandle
     */
    private AdSessionHandle(AdSessionImpl session) {
        this.session = session;
    }

    /**
     * Creates a AdSessionHandle for AdEvents to be sent on a AdSession
     *
     * @param session session to associate with the new AdSessionHandle
     * @return AdSessionHandle for sending AdEvents
     */
    public static AdSessionHandle create(AdSession session) {
        // Casting null does not throw, so the null check below still applies; any other subclass
        // fails here.
        AdSessionImpl adSession = (AdSessionImpl) session;
        Checks.checkNotNull(session, "AdSession is null");
        Checks.checkAdEventsUnassigned(adSession);
        Checks.checkImpressionOwner(adSession);

        AdSessionHandle adEvents = new AdSessionHandle(adSession);
        // Links this handle to the session agent; the check above allows only one per session.
        adSession.getSessionAgent().setAdEvents(adEvents);
        return adEvents;
    }

    /**
     * Notify that the ad is in an impressed state
     */
    public void start() {
        Checks.checkImpressionOwner(session);

        Checks.checkNotFinished(session);

        // A failed start is swallowed, and the impression then goes out only if the session is
        // running.
        if (!session.isRunning()) {
            try {
                session.start();
            } catch (Exception e) {
                // Ignored: the session could not be started
            }

        }

        if (session.isRunning()) {
            // The impression can be sent once; a second call to start throws
            // IllegalStateException.
            session.sendImpressionEvent();
        }
    }

    /**
     * Notify that the ad has loaded with the loaded VastProperties information.
     *
     * @param vastProperties additional information about the ad for the web script API.
     */
    public void sendLoaded(@NonNull VastProperties vastProperties) {
        Checks.checkNotNull(vastProperties, "VastProperties is null");

        Checks.checkLoadedOwner(session);
        Checks.checkNotFinished(session);

        session.sendLoadedEvent(vastProperties.toJson());
    }

    /**
     * Notify that the ad has loaded, without VastProperties information.
     */
    public void end() {
        // Shares the loaded-once flag with sendLoaded, so only one of the two calls can succeed.
        Checks.checkLoadedOwner(session);
        Checks.checkNotFinished(session);

        session.sendBasicLoadedEvent();
    }
}
