package com.sdk.core.session;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONObject;

import com.sdk.core.internal.AdSessionRegistry;
import com.sdk.core.internal.OmidAudioController;
import com.sdk.core.internal.TrackedView;
import com.sdk.core.ad.AdSessionBase;
import com.sdk.core.ad.ScriptAdSession;
import com.sdk.core.ad.WebViewAdSession;
import com.sdk.ads.measurement.core.utils.Checks;

import webview.ViewRef;

/**
 * Session state moves one way, from created to started to finished; no flag is ever reset.
 */
public class AdSessionImpl extends AdSession {

    private boolean finished;
    private final AdEvent config;
    private ViewRef adViewRef;
    private boolean loadedSent;
    private final AdSessionContext context;
    private final String sessionId;
    private AdSessionBase sessionAgent;
    /**
     * One or more letters, digits or spaces; an empty reason does not match.
     */
    private static final Pattern REASON_PATTERN = Pattern.compile("^[a-zA-Z0-9 ]+$");
    private final List<TrackedView> friendlyObstructions = new ArrayList<TrackedView>();
    private boolean started = false;
    private boolean impressionSent;
    private SessionViewListener viewListener;

    /**
     * AdSession constructor
     *
     * @param config  configuration of this ad session
     * @param context parameters defining this ad session
     */
    AdSessionImpl(AdEvent config, AdSessionContext context) {
        this.finished = false;
        this.config = config;

        this.context = context;
        this.sessionId = UUID.randomUUID().toString();

        // Keeps adViewRef non-null from the start, so getAdView and finish need no null check.
        setAdView(null);

        // HTML and JAVASCRIPT contexts drive a WebView; NATIVE builds a script agent from the
        // verification resources.
        if (context.getContextType() == ContextType.HTML
                || context.getContextType() == ContextType.JAVASCRIPT) {
            sessionAgent = new WebViewAdSession(context.getWebView());
        } else {
            sessionAgent = new ScriptAdSession(context.getScriptsById(), context.getScriptContent());
        }

        // The agent is started before the session is registered and before the configuration is
        // sent to it.
        sessionAgent.onStart();

        AdSessionRegistry.getInstance().addSession(this);

        sessionAgent.sendAdEvent(config);
    }

    private TrackedView findFriendlyObstruction(View OModelObstructionView) {
        for (TrackedView trackedFriendlyObstruction : friendlyObstructions) {
            // Compares by identity, so an equal but distinct View counts as a new obstruction.
            if (trackedFriendlyObstruction.getAdView().get() == OModelObstructionView) {
                return trackedFriendlyObstruction;
            }
        }
        return null;
    }

    private void validateReason(String reason) {
        if (reason != null) {
            // Null skips validation; a 50-character reason passes, a 51-character one throws.
            if (reason.length() > 50) {
                throw new IllegalArgumentException(
                        "FriendlyObstruction has detailed reason over 50 characters in length");
            }
            if (!REASON_PATTERN.matcher(reason).matches()) {
                throw new IllegalArgumentException(
                        "FriendlyObstruction has detailed reason that contains characters not in "
                                + "[a-z][A-Z][0-9] or space");
            }
        }
    }

    private static void validateView(View view) {
        if (view == null) {
            throw new IllegalArgumentException("FriendlyObstruction is null");
        }
    }

    /**
     * Set the View represented by this AdSession
     *
     * @param adView {@link View} that will be the {@link ViewRef} of this AdSession
     */
    private void setAdView(View adView) {
        this.adViewRef = new ViewRef(adView);
    }

    /**
     * Clear the viewRef of all other AdSession with this view
     *
     * @param adView View now registered with this AdSession
     */
    private void clearOtherAdViews(View adView) {
        Collection<AdSessionImpl> sessions = AdSessionRegistry.getInstance().getSessions();
        if (sessions != null && !sessions.isEmpty()) {
            for (AdSessionImpl session : sessions) {
                // Identity check; a view stays attached to at most one session, the one that
                // registered it last.
                if (session != this && session.getAdView() == adView) {
                    session.adViewRef.clear();
                }
            }
        }
    }

    private void assertLoadNotSent() {
        if (loadedSent) {
            throw new IllegalStateException("Loaded event can only be sent once");
        }
    }

    private void assertImpressionNotSent() {
        if (impressionSent) {
            throw new IllegalStateException("Impression event can only be sent once");
        }
    }

    /**
     * Starts the OMSDK session
     */
    @Override
    public void start() {
        // Repeat calls do nothing; the volume is read once, when the session begins.
        if (started) {
            return;
        }
        started = true;
        AdSessionRegistry adSessionRegistry = AdSessionRegistry.getInstance();
        adSessionRegistry.registerActiveSession(this);
        OmidAudioController audioController = OmidAudioController.getInstance();
        float volume = audioController.getVolume();
        sessionAgent.setVolume(volume);
        sessionAgent.startSession(this, context);
    }

    /**
     * Add a friendly obstruction to this session
     *
     * @param friendlyObstruction {@link View} that is a friendly obstruction
     * @param obstructionType     obstructionType for friendlyObstruction
     * @param reason              reason for the friendlyObstruction. maximum of 50 characters, [a-z], [A-Z],
     *                            [0-9] or space
     */
    @Override
    public void addFriendlyObstruction(View friendlyObstruction, ObstructionType obstructionType, @Nullable String reason) {
        if (finished) {
            return;
        }
        validateView(friendlyObstruction);

        validateReason(reason);

        TrackedView trackedFriendlyObstructionAdView = findFriendlyObstruction(friendlyObstruction);
        // A view that is already tracked keeps its first type and reason; the new ones are
        // dropped.
        if (trackedFriendlyObstructionAdView == null) {
            friendlyObstructions.add(new TrackedView(friendlyObstruction, obstructionType, reason));
        }
    }

    /**
     * Finish the opensdk session once done
     */
    @Override
    public void finish() {
        if (finished) {
            return;
        }
        // Obstructions are cleared before finished is set, because clearFriendlyObstructions
        // returns early once finished.
        adViewRef.clear();
        clearFriendlyObstructions();
        finished = true;

        getSessionAgent().resumeAd();
        AdSessionRegistry.getInstance().unregisterActiveSession(this);
        getSessionAgent().clearWebViewRef();

        // After this, getSessionAgent returns null, so callers check isFinished before using it.
        sessionAgent = null;
        viewListener = null;
    }

    /**
     * Retrieve the generated ID of this ad session.
     *
     * @return ad session ID
     */
    @Override
    public String getAdSessionId() {
        return sessionId;
    }

    /**
     * Passes the views that are still referenced to the view listener, if one is set
     *
     * @param viewRefs view references to report
     */
    public void notifyVisibleViews(List<ViewRef> viewRefs) {
        if (hasViewListener()) {
            List<View> views = new ArrayList<View>();
            // Views whose reference was cleared are left out of the report.
            for (ViewRef viewRef : viewRefs) {
                View view = viewRef.get();
                if (view != null) {
                    views.add(view);
                }
            }
            viewListener.onViewsUpdated(sessionId, views);
        }
    }

    /**
     * Send the loaded event to the script
     *
     * @param properties optional argument to the loaded event
     */
    void sendLoadedEvent(@NonNull JSONObject properties) {
        assertLoadNotSent();
        // The flag is set only after sendData returns, so a throw leaves the loaded event unsent.
        getSessionAgent().sendData(properties);
        loadedSent = true;
    }

    /**
     * Remove the reference of friendly obstructions
     */
    public void clearFriendlyObstructions() {
        if (finished) {
            return;
        }
        // After finish the list is already empty and can no longer change.
        friendlyObstructions.clear();
    }

    /**
     * List of TrackedViews that are obstructions
     *
     * @return List of tracked views that are obstructions
     */
    public List<TrackedView> getFriendlyObstructions() {
        // Returns the live list, not a copy; changes made through it affect this session.
        return friendlyObstructions;
    }

    /**
     * Check if a view listener is set on this ad session
     *
     * @return true if a view listener is set
     */
    public boolean hasViewListener() {
        return viewListener != null;
    }

    /**
     * Send the impression event to the script
     */
    void sendImpressionEvent() {
        assertImpressionNotSent();
        // The flag is set after the agent call, so a throw leaves the impression unsent.
        getSessionAgent().pauseAd();
        impressionSent = true;
    }

    /**
     * Returns opensdk session agent
     */
    public AdSessionBase getSessionAgent() {
        return sessionAgent;
    }

    /**
     * Sends basic loaded event to the opensdk script
     */
    void sendBasicLoadedEvent() {
        assertLoadNotSent();
        getSessionAgent().finishAd();
        loadedSent = true;
    }

    /**
     * Returns the View represented by this AdSession
     */
    public View getAdView() {
        return adViewRef.get();
    }

    /**
     * Returns true if native implementer corresponds to the adSession implementer
     * @return boolean
     */
    public boolean isOwnerNative() {
        return config.isNativeOwner();
    }

    /**
     * Is the ad started?
     * @return boolean
     */
    public boolean isStarted() {
        return started;
    }

    /**
     * Returns true if AdSession is active
     *
     * @return true if AdSession is active, false otherwise
     */
    public boolean isRunning() {
        // True only between start and finish; false before start and after finish.
        return started && !finished;
    }

    /**
     * Returns true if AdSession is finished
     * @return boolean
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * Check if the creation and ownership of the JS resources is on the webview's JS code side.
     * @return boolean
     */
    public boolean isOwnerJavascript() {
        return config.isJavascriptOwner();
    }

    /**
     * Register an ad view to be tracked with this session. Other sessions tracking the same view
     * release it.
     *
     * @param adView view to track
     */
    @Override
    public void registerAdView(View adView) {
        if (finished) {
            return;
        }
        Checks.checkNotNull(adView, "AdView is null");

        // Registering the same view again does nothing and skips agent re-initialization.
        if (getAdView() == adView) {
            return;
        }
        setAdView(adView);
        // Other sessions release this view only after this session holds it and has initialized
        // its agent.
        getSessionAgent().initialize();
        clearOtherAdViews(adView);
    }
}
