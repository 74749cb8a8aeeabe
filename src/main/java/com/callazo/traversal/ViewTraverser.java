package com.callazo.traversal;

import android.view.View;

import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "unused"})
public interface ViewTraverser {
    /**
     * Passes the child views of a view to the visitor
     * @param v view whose child views are visited
     * @param json state that is passed on to the visitor
     * @param visitor visitor that is called for each child view
     * @param sort true, if child views should be sorted by the z-order
     * @param hasWindowFocus flag that is passed on to the visitor
     */
    void traverse(View v, JSONObject json, ViewVisitor visitor, boolean sort, boolean hasWindowFocus);

    /**
     * Get current state of the view
     * @param v view to get state from
     * @return json, representing state of the view
     */
    JSONObject getViewState(View v);

    // Callback run once for each view a traverser reaches. It receives the traverser so it can
    // descend into that view's children, and it receives the shared json and focus flag unchanged.
    interface ViewVisitor {
        void visit(View view, ViewTraverser traverser, JSONObject json, boolean hasWindowFocus);
    }
}
