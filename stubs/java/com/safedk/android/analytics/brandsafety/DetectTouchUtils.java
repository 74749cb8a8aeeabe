// Stand-in for SafeDK's DetectTouchUtils (build-time instrumentation of ad touches): records nothing.
package com.safedk.android.analytics.brandsafety;

import android.view.MotionEvent;
import android.view.View;

public class DetectTouchUtils {
    public static void viewOnTouch(String sdkPackage, View view, MotionEvent event) {
    }

    public static void activityOnTouch(String sdkPackage, MotionEvent event) {
    }
}
