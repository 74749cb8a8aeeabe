package com.sdk.core.internal;

import androidx.annotation.NonNull;

import com.sdk.core.session.AdSessionImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Maintains the collection of active {@link AdSessionImpl} instances.
 */
public class AdSessionRegistry {

    /** The singleton instance. */
    private static AdSessionRegistry instance = new AdSessionRegistry();
    /** The session set. */
    private final ArrayList<AdSessionImpl> sessions = new ArrayList<>();
    /** The active session set. */
    private final ArrayList<AdSessionImpl> activeSessions = new ArrayList<>();

    /**
     * Hidden default constructor.
     */
    private AdSessionRegistry() {
    }

    /**
     * @return the singleton instance
     */
    public static AdSessionRegistry getInstance() {
        return instance;
    }

    /**
     * @param adSession - ad session instance to add to registry
     */
    public void addSession(@NonNull AdSessionImpl adSession) {
        // There is no duplicate check, so adding a session twice lists it twice, and one remove
        // call drops only one entry.
        sessions.add(adSession);
    }

    /**
     * Returns obtained sessions
     * @return unmodifiable collection of sessions
     */
    @NonNull
    public Collection<AdSessionImpl> getSessions() {
        // The result is a read-only view, not a copy. Later adds and removes show through, and
        // changing the list while iterating it throws ConcurrentModificationException.
        return Collections.unmodifiableCollection(sessions);
    }

    /**
     * @param adSession - ad session instance to add to registry (active sessions)
     */
    public void registerActiveSession(@NonNull AdSessionImpl adSession) {
        // The audio controller is activated only on the transition from zero to one active
        // session. Further sessions do not activate it again.
        boolean previouslyInactive = !hasActiveSessions();
        activeSessions.add(adSession);

        if (previouslyInactive) {
            OmidAudioController.getInstance().activate();
        }
    }

    /**
     * @param adSession - ad session instance to remove from registry (active sessions)
     */
    public void unregisterActiveSession(@NonNull AdSessionImpl adSession) {
        boolean previouslyActive = hasActiveSessions();
        // Unregistering also drops the session from the full list, so it no longer receives
        // foreground updates either.
        sessions.remove(adSession);
        activeSessions.remove(adSession);

        // The controller is deactivated only when this call emptied the active list. Removing an
        // unknown session from an empty registry does nothing.
        if (previouslyActive && !hasActiveSessions()) {
            OmidAudioController.getInstance().deactivate();
        }
    }

    /**
     * Returns active sessions
     * @return unmodifiable collection of active sessions
     */
    @NonNull
    public Collection<AdSessionImpl> getActiveSessions() {
        return Collections.unmodifiableCollection(activeSessions);
    }

    /**
     * @return <code>true</code> if there are active ad sessions
     */
    public boolean hasActiveSessions() {
        return activeSessions.size() > 0;
    }

}
