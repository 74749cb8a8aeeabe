/*
 * Every 200 ms on the main looper, scans the view hierarchy, builds a JSON tree of trackable views
 * and hands per-session and root snapshots to a SessionEventSender backed by a TaskQueue. Each
 * cycle runs resetState, processViews and dispatchTickElapsed in that order. The reset clears the
 * count and obstruction list and decides whether obstructions are tracked. processViews then walks
 * the views with this object as visitor, and the cycle's elapsed time goes to tick listeners.
 * startTracking and stopTracking begin and end the schedule.
 */
package com.sdk.core.tracking;

import webview.ViewRef;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.VisibleForTesting;

import com.sdk.core.session.AdSessionImpl;
import com.sdk.core.internal.AdSessionRegistry;
import com.callazo.traversal.ViewTraverser;
import com.callazo.traversal.ViewTraverserPair;
import com.callazo.util.Clock;
import com.callazo.util.JsonHelper;
import com.callazo.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ViewTracker implements ViewTraverser.ViewVisitor {

    /**
     * Created eagerly; getInstance returns this object, and processRunnable runs each cycle on it.
     */
    private static ViewTracker instance = new ViewTracker();
    // main thread handler
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    // the scanning thread handler
    private static Handler tickHandler = null;

    // the update interval
    private final static int intervalMs = 200;

    private final static Runnable processRunnable = new Runnable() {
        @Override
        public void run() {
            getInstance().processCycle();
        }
    };

    /**
     * Reposts itself every intervalMs and queues a cycle each time, but stops once cancelTick has
     * nulled tickHandler, because the check fails on its next run.
     */
    private final static Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            if (tickHandler != null) {
                tickHandler.post(processRunnable);
                tickHandler.postDelayed(this, intervalMs);
            }
        }
    };


    public static ViewTracker getInstance() {
        return instance;
    }

    /**
     * Views added to the tree this cycle, counting session views whose children are not walked;
     * resetState sets it to 0.
     */
    private int viewCount;
    private long lastTickTime;

    private List<TickListener> listeners = new ArrayList<TickListener>();
    /**
     * True for a cycle only when some active session has a view listener; otherwise no obstruction
     * views are collected or handed to sessions.
     */
    private boolean trackObstructions = false;
    /**
     * Filled by visit during the walk, given to every active session at the end of processViews,
     * and cleared by each reset.
     */
    private final List<ViewRef> obstructions = new ArrayList<ViewRef>();

    private ViewScanner viewScanner = new ViewScanner();
    private ViewTraverserPair walkerFactory = new ViewTraverserPair();
    private SessionEventSender sessionSender = new SessionEventSender(new TaskQueue());

    ViewTracker() {
    }

    public interface TickListener {
        void onTick(int viewCount, long timeMs);
    }

    public interface ViewTickListener extends TickListener {
        void onViewTick(int viewCount, long timeNanos);
    }

    /**
     * onTick gets whole milliseconds, truncated, and a ViewTickListener also gets the raw
     * nanoseconds. Example: 3,500,000 ns gives onTick 3 and onViewTick 3500000.
     */
    private void notifyListeners(long elapsedNanos) {
        if (listeners.size() > 0) {
            for (TickListener listener : listeners) {
                listener.onTick(viewCount, TimeUnit.NANOSECONDS.toMillis(elapsedNanos));

                if (listener instanceof ViewTickListener) {
                    ((ViewTickListener) listener).onViewTick(viewCount, elapsedNanos);
                }
            }
        }
    }

    /**
     * Adds a child only when the scanner has a not-visible reason for the session: the session
     * view's state, tagged with the session id and that reason.
     */
    private void addViewData(String sessionId, View nativeView, JSONObject viewObject) {
        ViewTraverser walker = walkerFactory.getGroupTraverser();
        String notVisibleReason = viewScanner.getNotVisibleReason(sessionId);

        if (notVisibleReason != null) {
            JSONObject notVisibleObject = walker.getViewState(nativeView);
            JsonHelper.setAdSessionId(notVisibleObject, sessionId);
            JsonHelper.setNotVisibleReason(notVisibleObject, notVisibleReason);
            JsonHelper.addChildView(viewObject, notVisibleObject);
        }
    }

    /**
     * Recurses through the walker back into visit; the boolean tells the walker whether the parent
     * is a PARENT_VIEW.
     */
    private void traverseView(View nativeView, ViewTraverser walker, JSONObject viewObject, ViewType parentViewType, boolean isInnerTraverse) {
        walker.traverse(nativeView, viewObject, this, parentViewType == ViewType.PARENT_VIEW, isInnerTraverse);
    }

    /**
     * consumeSessionId is called only after a match, once the id and window focus are written.
     */
    private boolean tryAddSessionId(View nativeView, JSONObject viewObject) {
        boolean success = false;
        String sessionId = viewScanner.getSessionId(nativeView);

        if (sessionId != null) {
            JsonHelper.setAdSessionId(viewObject, sessionId);
            JsonHelper.setHasWindowFocus(viewObject, viewScanner.hasWindowFocus(nativeView));
            viewScanner.consumeSessionId();
            success = true;
        }

        return success;
    }

    private boolean tryAddViewInfo(View nativeView, JSONObject viewObject) {
        boolean success = false;
        ViewScanner.FriendlyObstructions obstructions = viewScanner.getFriendlyObstructions(nativeView);

        if (obstructions != null) {
            JsonHelper.setFriendlyObstructions(viewObject, obstructions);
            success = true;
        }

        return success;
    }

    private void resetState() {
        viewCount = 0;
        obstructions.clear();

        this.trackObstructions = false;

        // Stops at the first active session with a view listener, because one is enough to turn
        // tracking on.
        List<AdSessionImpl> activeSessions = AdSessionRegistry.getInstance().getActiveSessions();
        for (AdSessionImpl activeSession : activeSessions) {
            if (activeSession.hasViewListener()) {
                this.trackObstructions = true;
                break;
            }
        }

        // when starting, set the last time

        this.lastTickTime = Clock.nanoTime();
    }

    /**
     * Initialize the internal state and process the tick iteration
     */
    private void processCycle() {
        resetState();
        processViews();
        dispatchTickElapsed();
    }

    private void dispatchTickElapsed() {
        notifyListeners(Clock.nanoTime() - this.lastTickTime);
    }

    /**
     * Removes only tickRunnable, so a processRunnable already posted can still run one more cycle;
     * nulling the handler lets scheduleTick build a new one.
     */
    private void cancelTick() {
        if (tickHandler != null) {
            tickHandler.removeCallbacks(tickRunnable);
            tickHandler = null;
        }
    }

    /**
     * The null check keeps repeated startTracking calls from starting a second schedule; cycles
     * then run at once and every 200 ms after.
     */
    private void scheduleTick() {
        if (tickHandler == null) {
            tickHandler = new Handler(Looper.getMainLooper());
            tickHandler.post(processRunnable);
            tickHandler.postDelayed(tickRunnable, intervalMs);
        }
    }

    /**
     * Called by the walker for each child view. Untrackable and underlying views are skipped
     * without being added or counted. A view tied to a session is added and counted, but its
     * children are not walked. Any other view is walked further.
     */
    @Override
    public void visit(View nativeView, ViewTraverser walker, JSONObject parentView, boolean isNonSessionSubView) {
        ViewType viewType = null;

        if (ViewUtils.isTrackable(nativeView)) {
            viewType = viewScanner.getViewType(nativeView);
        } else {
            return;
        }

        // underlying views are skipped
        if (viewType == ViewType.UNDERLYING_VIEW) {
            return;
        }

        JSONObject viewObject = walker.getViewState(nativeView);
        JsonHelper.addChildView(parentView, viewObject);

        // A session id marks the view as an ad, so its subtree is left to that session and not
        // traversed.
        if (!tryAddSessionId(nativeView, viewObject)) {
            if (tryAddViewInfo(nativeView, viewObject)) {
                isNonSessionSubView = true; // The view has information from the friendly registered views
            }

            // Collected only when obstructions are tracked this cycle and neither this view nor
            // the walk that reached it carries friendly obstruction data.
            if (this.trackObstructions && viewType == ViewType.OBSTRUCTION_VIEW && !isNonSessionSubView) {
                // The view hasn't any session assigned / is not a friendly view, and it's an obstruction
                // we are interested in
                this.obstructions.add(new ViewRef(nativeView));
            }

            this.traverseView(nativeView, walker, viewObject, viewType, isNonSessionSubView);
        }

        this.viewCount++;
    }


    public void startTracking() {
        this.scheduleTick();
    }

    /**
     * Listeners are dropped at once, while sendEmpty is posted to run later on the main looper,
     * not during this call.
     */
    public void stopTracking() {
        stopTicks();

        this.listeners.clear();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                sessionSender.sendEmpty();
            }
        });
    }

    public void stopTicks() {
        this.cancelTick();
    }

    @VisibleForTesting
    void processViews() {
        View nativeView = null;
        viewScanner.prepare();
        // One timestamp shared by every event sent in this pass, taken after the scanner is
        // prepared.
        long contents = Clock.nanoTime();
        JSONObject viewObject = null;
        ViewTraverser walker = walkerFactory.getRootTraverser();

        // Each session id gets its own root object and a one-id set, so per-session not-visible
        // data is sent apart from the full tree.
        if (viewScanner.getSessionIds().size() > 0) {
            for (String sessionId : viewScanner.getSessionIds()) {
                viewObject = walker.getViewState(null);
                nativeView = viewScanner.getViewForSession(sessionId);
                addViewData(sessionId, nativeView, viewObject);
                JsonHelper.putViewportSize(viewObject);

                HashSet<String> sessionIds = new HashSet<String>();
                sessionIds.add(sessionId);

                sessionSender.sendSessionEvent(viewObject, sessionIds, contents);
            }
        }

        if (viewScanner.getRootViews().size() > 0) {
            viewObject = walker.getViewState(null);
            // Walks from a null view as PARENT_VIEW into the fresh root object; visit fills
            // obstructions and viewCount during this call.
            traverseView(null, walker, viewObject, ViewType.PARENT_VIEW, false);
            JsonHelper.putViewportSize(viewObject);
            sessionSender.sendRootEvent(viewObject, viewScanner.getRootViews(), contents);

            // Must follow traverseView, since sessions get the obstructions collected during that
            // walk.
            if (this.trackObstructions) {
                List<AdSessionImpl> sessions = AdSessionRegistry.getInstance().getActiveSessions();
                for (AdSessionImpl session : sessions) {
                    session.notifyVisibleViews(this.obstructions);
                }
            }
        } else {
            // With no root views, an empty event replaces the tree and obstructions are not handed
            // out.
            sessionSender.sendEmpty();
        }

        // Releases the scanner at the end of the pass, whichever branch sent the events.
        viewScanner.release();
    }
}
