package com.callazo.traversal;

import android.view.View;

import androidx.annotation.NonNull;

import com.sdk.core.internal.AdSessionRegistry;
import com.sdk.core.session.AdSessionImpl;
import com.callazo.util.JsonHelper;
import com.callazo.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Traversal of root views of active ad sessions.
 * Root view traversal uses group traverser to iterate over root view child elements
 */
public class RootViewTraverser implements ViewTraverser {
    private final ViewTraverser traverser;

    public RootViewTraverser(ViewTraverser traverser) {
        this.traverser = traverser;
    }

    @Override
    public void traverse(View view, JSONObject json, ViewVisitor visitor, boolean z, boolean hasWindowFocus) {
        // The view and sort arguments are ignored. Each call visits the root views of all active
        // sessions, in ascending z-order.
        for (View rootView : collectRootViews()) {
            visitor.visit(rootView, traverser, json, hasWindowFocus);
        }
    }

    /**
     * Create sorted list of unique root views of active ad sessions.
     * Sorted by view's z-order index in ascending order
     * @return list of root views of active ad sessions
     */
    @NonNull ArrayList<View> collectRootViews() {
        ArrayList<View> rootViews = new ArrayList<>();
        AdSessionRegistry adSessionRegistry = AdSessionRegistry.getInstance();
        if (adSessionRegistry != null) {
            Collection<AdSessionImpl> adSessions = adSessionRegistry.getActiveSessions();
            // Identity map, so root views are de-duplicated by reference rather than by equals.
            Map<View, View> uniqueViews = new IdentityHashMap<>(3 + (2 * adSessions.size())); // to avoid resize
            for (AdSessionImpl adSession : adSessions) {
                View adView = adSession.getAdView();
                // Sessions without an ad view, or whose ad view is not visible, add no root view.
                if (adView != null && ViewUtils.isViewVisible(adView)) {
                    View rootView = adView.getRootView();
                    if (rootView != null && !uniqueViews.containsKey(rootView)) {
                        uniqueViews.put(rootView, rootView);
                        // sort root views
                        float z = ViewUtils.getViewZ(rootView);
                        // Insertion sort that walks back only past entries with a greater z. Equal
                        // z values keep session order. Example: z list [0, 2] plus a new z of 1
                        // gives i = 1, so the result is [0, 1, 2].
                        int i = rootViews.size();
                        while (i > 0 && ViewUtils.getViewZ(rootViews.get(i - 1)) > z) {
                            i--;
                        }
                        rootViews.add(i, rootView);
                    }
                }
            }
        }
        return rootViews;
    }

    @Override
    public JSONObject getViewState(View v) {
        // Always a zero rect at the origin, whatever view is passed.
        return JsonHelper.createViewState(0,0,0,0);
    }
}
