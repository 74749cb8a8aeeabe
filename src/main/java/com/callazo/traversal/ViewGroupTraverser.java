/*
 * Passes each direct child of a ViewGroup to a visitor, either in child-index order or, when
 * sorting is requested on API 21 and up, grouped by elevation z in ascending order. The visitor
 * receives this traverser back, so it can recurse into a child's own children. It also reports a
 * view's on-screen rectangle in dp through JsonHelper.createViewState.
 */
package com.callazo.traversal;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.callazo.util.JsonHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;

public class ViewGroupTraverser implements ViewTraverser {
    /**
     * Scratch buffer reused by getViewState for getLocationOnScreen; each call overwrites it, so
     * all calls on one instance share this state.
     */
    private final int[] location = new int[2];

    private void traverseChildren(ViewGroup group, JSONObject json, ViewVisitor visitor, boolean hasWindowFocus) {
        for (int j = 0; j < group.getChildCount(); j++) {
            visitor.visit(group.getChildAt(j), this, json, hasWindowFocus);
        }
    }

    /**
     * Children that share a z value keep their child-index order, because each is appended to its
     * bucket while walking indexes in order. For children with z values 2, 0, 2 the visit order is
     * child 1, then child 0, then child 2.
     */
    @TargetApi(21)
    private void traverseChildrenByZ(ViewGroup group, JSONObject json, ViewVisitor visitor, boolean hasWindowFocus) {
        // group child views by z-order
        HashMap<Float, ArrayList<View>> zMap = new HashMap<>();
        for (int j = 0; j < group.getChildCount(); j++) {
            View view = group.getChildAt(j);
            ArrayList<View> viewsAtZ = zMap.get(view.getZ());
            if (viewsAtZ == null) {
                viewsAtZ = new ArrayList<>();
                zMap.put(view.getZ(), viewsAtZ);
            }
            viewsAtZ.add(view);
        }
        // sort by z-order
        ArrayList<Float> zKeys = new ArrayList<>(zMap.keySet());
        Collections.sort(zKeys);
        // traverse in sorted order
        for (Float zKey : zKeys) {
            for (View view : zMap.get(zKey)) {
                visitor.visit(view, this, json, hasWindowFocus);
            }
        }
    }

    /**
     * Handles case when group view need to traverse child view hierarchy in z-order
     */
    @Override
    public void traverse(View v, JSONObject json, ViewVisitor visitor, boolean z, boolean hasWindowFocus) {
        // A view that is not a group has no children, so nothing is visited.
        if (!(v instanceof ViewGroup)) {
            return;
        }
        ViewGroup vg = (ViewGroup) v;
        // View.getZ exists only from API 21, so below that z sorting is skipped even when
        // requested.
        if (Build.VERSION.SDK_INT < 21 || !z) {
            traverseChildren(vg, json, visitor, hasWindowFocus);
        } else {
            traverseChildrenByZ(vg, json, visitor, hasWindowFocus);
        }
    }

    @Override
    public JSONObject getViewState(View v) {
        if (v == null) {
            return JsonHelper.createViewState(0, 0, 0, 0);
        } else {
            int x;
            int y;
            int width = v.getWidth();
            int height = v.getHeight();

            v.getLocationOnScreen(location);
            x = location[0];
            y = location[1];

            return JsonHelper.createViewState(x, y, width, height);
        }
    }
}
