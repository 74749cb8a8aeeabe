/*
 * Builds and compares the JSON view-state tree: each view becomes an object with x, y, width and
 * height in dp, plus optional session id, focus flag, friendly-obstruction fields and a nested
 * childViews array. Sizes are divided by a screen density taken from system resources until init
 * replaces it, together with a WindowManager, from an app Context; init must run first for
 * putViewportSize to use the real display size on API 17 and up. statesEqual walks two trees
 * recursively, since JSONObject has no value equality. JSON errors during writes are logged or
 * printed and swallowed, leaving the object partly filled.
 */
package com.callazo.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sdk.core.internal.TrackedView;
import com.sdk.core.tracking.ViewScanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {
    /**
     * Rectangle keys compared by rectsEqual, matching the names createViewState writes.
     */
    private static String[] rectKeys = new String[]{"x", "y", "width", "height"};

    /**
     * Density from system resources until init supplies the app context's value; with density 2.0,
     * 300 px reads as 150 dp.
     */
    static float density = Resources.getSystem().getDisplayMetrics().density;
    private static WindowManager windowManager;

    private static class ViewportSize {
        final float width;
        final float height;

        ViewportSize(float width, float height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * The childViews array is created on first use and appended to afterwards, so children keep
     * the order in which they are added.
     */
    public static void addChildView(JSONObject parent, JSONObject child) {
        try {
            JSONArray childViews = parent.optJSONArray("childViews");
            if (childViews == null) {
                childViews = new JSONArray();
                parent.put("childViews", childViews);
            }
            childViews.put(child);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Integer pixels become fractional dp: with density 2.625, 100 px gives about 38.1 dp.
     */
    static float pixelsToDp(int pixels) {
        return pixels / density;
    }

    public static JSONObject createViewState(int x, int y, int width, int height) {
        JSONObject viewStateObject = new JSONObject();
        try {
            viewStateObject.put("x", pixelsToDp(x));
            viewStateObject.put("y", pixelsToDp(y));
            viewStateObject.put("width", pixelsToDp(width));
            viewStateObject.put("height", pixelsToDp(height));
        } catch (JSONException e) {
            Logger.logError("Error with creating viewStateObject", e);
        }
        return viewStateObject;
    }

    /**
     * A null context is ignored, leaving the previous density and WindowManager in place.
     */
    public static void init(Context context) {
        if (context != null) {
            density = context.getResources().getDisplayMetrics().density;
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
    }

    /**
     * Overwrites any width and height already in the object with the size from getViewportSize.
     */
    public static void putViewportSize(JSONObject jsonObject) {
        ViewportSize viewportSize = getViewportSize(jsonObject);
        try {
            jsonObject.put("width", viewportSize.width);
            jsonObject.put("height", viewportSize.height);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void setHasWindowFocus(JSONObject root, Boolean hasWindowFocus) {
        try {
            root.put("hasWindowFocus", hasWindowFocus);
        } catch (JSONException e) {
            Logger.logError("Error with setting not visible reason", e);
        }
    }

    /**
     * Session ids are copied in the order getObstructedFor yields them, which is the order
     * friendlyObstructionsEqual later compares them in.
     */
    public static void setFriendlyObstructions(JSONObject jsonObject, ViewScanner.ScanResult result) {
        TrackedView obstruction = result.getTrackedView();
        JSONArray sessionIdsArray = new JSONArray();
        for (String sessionId : result.getObstructedFor()) {
            sessionIdsArray.put(sessionId);
        }
        try {
            jsonObject.put("isFriendlyObstructionFor", sessionIdsArray);
            jsonObject.put("friendlyObstructionClass", obstruction.getViewClassName());
            jsonObject.put("friendlyObstructionPurpose", obstruction.getOwner());
            jsonObject.put("friendlyObstructionReason", obstruction.getCustomReferenceData());
        } catch (JSONException e) {
            Logger.logError("Error with setting friendly obstruction", e);
        }
    }

    public static void setAdSessionId(JSONObject jsonObject, String adSessionId) {
        try {
            jsonObject.put("adSessionId", adSessionId);
        } catch (JSONException e) {
            Logger.logError("Error with setting ad session id", e);
        }
    }

    /**
     * Puts an object in a JSONObject under a specified name. Handles any JSONException thrown by
     * JSONObject.put by logging it and swallowing the exception.
     * @param obj The JSONObject to put the object in.
     * @param name The name under which to put the object.
     * @param object Object to put in the JSONObject
     */
    public static void putSafely(JSONObject obj, String name, Object object) {
        try {
            obj.put(name, object);
        } catch (JSONException e) {
            Logger.logError("JSONException during JSONObject.put for name [" + name + "]", e);
        }
    }

    /**
     * Two missing arrays count as the same length; exactly one missing array counts as different.
     */
    private static boolean sameLength(JSONArray a, JSONArray b) {
        if ((a == null) && (b == null)) {
            return true;
        }
        if ((a == null) || (b == null)) {
            return false;
        }
        return (a.length() == b.length());
    }

    /**
     * On API 17 and up the real display size is used, or 0 by 0 when init has not set a
     * WindowManager. Below that the size is the furthest right and bottom edge among direct
     * children: children at (10, 20, 100, 50) and (0, 0, 80, 200) give 110 by 200 dp. The object's
     * own x and y are not used.
     */
    private static ViewportSize getViewportSize(JSONObject jsonObject) {
        float width = 0;
        float height = 0;
        if (Build.VERSION.SDK_INT >= 17) {
            if (windowManager != null) {
                Point p = new Point(0, 0);
                windowManager.getDefaultDisplay().getRealSize(p);
                width = pixelsToDp(p.x);
                height = pixelsToDp(p.y);
            }
        } else {
            JSONArray childViews = jsonObject.optJSONArray("childViews");
            if (childViews != null) {
                int childViewsCount = childViews.length();
                for (int i = 0; i < childViewsCount; i++) {
                    JSONObject child = childViews.optJSONObject(i);
                    if (child != null) {
                        double x = child.optDouble("x");
                        double y = child.optDouble("y");
                        double w = child.optDouble("width");
                        double h = child.optDouble("height");
                        width = Math.max(width, (float) (x + w));
                        height = Math.max(height, (float) (y + h));
                    }
                }
            }
        }
        return new ViewportSize(width, height);
    }

    public static void setNotVisibleReason(JSONObject jsonObject, String reason) {
        try {
            jsonObject.put("notVisibleReason", reason);
        } catch (JSONException e) {
            Logger.logError("Error with setting not visible reason", e);
        }
    }

    /**
     * The four numbers are compared exactly, so a view moved by any fraction of a dp counts as
     * changed.
     */
    private static boolean rectsEqual(JSONObject a, JSONObject b) {
        for (String key : rectKeys) {
            double numA = a.optDouble(key);
            double numB = b.optDouble(key);
            if (numA != numB) {
                return false;
            }
        }
        return true;
    }

    // compares the view states field by field, as JSONObject does not override equals
    public static boolean statesEqual(@NonNull JSONObject a, @Nullable JSONObject b) {
        if ((a == null) && (b == null)) {
            return true;
        }
        else if ((a == null) || (b == null)) {
            return false;
        }
        // The flat field checks run before the recursive childViews check, and && stops at the
        // first mismatch. One null argument gives false.
        return (rectsEqual(a, b) && adSessionIdEqual(a, b) && hasWindowFocusEqual(a, b) && friendlyObstructionsEqual(a, b) && childViewsEqual(a, b));
    }

    private static boolean hasWindowFocusEqual(JSONObject a, JSONObject b) {
        // optBoolean yields false for a missing key, so an absent flag equals an explicit false.
        Boolean hasFocusA = a.optBoolean("hasWindowFocus");
        Boolean hasFocusB = b.optBoolean("hasWindowFocus");

        return (hasFocusA == hasFocusB);
    }

    private static boolean adSessionIdEqual(JSONObject a, JSONObject b) {
        // A missing id reads as an empty string, so it matches an explicit empty id.
        String idA = a.optString("adSessionId", "");
        String idB = b.optString("adSessionId", "");

        return (idA.equals(idB));
    }


    private static boolean childViewsEqual(JSONObject a, JSONObject b) {
        JSONArray childViewsA = a.optJSONArray("childViews");
        JSONArray childViewsB = b.optJSONArray("childViews");
        if ((childViewsA == null) && (childViewsB == null)) {
            return true;
        }
        if (!sameLength(childViewsA, childViewsB)) {
            return false;
        }

        // Past the checks above both arrays are non-null and of equal length. Children are
        // compared pairwise by position, so the same children in another order are unequal.
        int totalChildViews = childViewsA.length();
        for (int i = 0; i < totalChildViews; i++) {
            JSONObject viewA = childViewsA.optJSONObject(i);
            JSONObject viewB = childViewsB.optJSONObject(i);
            if (!statesEqual(viewA, viewB)) {
                return false;
            }
        }
        return true;
    }

    private static boolean friendlyObstructionsEqual(JSONObject a, JSONObject b) {
        JSONArray friendlyObstructionA = a.optJSONArray("isFriendlyObstructionFor");
        JSONArray friendlyObstructionB = b.optJSONArray("isFriendlyObstructionFor");

        if ((friendlyObstructionA == null) && (friendlyObstructionB == null)) {
            return true;
        }
        if (!sameLength(friendlyObstructionA, friendlyObstructionB)) {
            return false;
        }

        int totalFriendlyObstructions = friendlyObstructionA.length();
        for (int i = 0; i < totalFriendlyObstructions; i++) {
            // A missing or non-string entry reads as an empty string, and ids must match position
            // by position.
            String obstructionA = friendlyObstructionA.optString(i, "");
            String obstructionB = friendlyObstructionB.optString(i, "");

            if (!obstructionA.equals(obstructionB)) {
                return false;
            }
        }

        return true;
    }
}
