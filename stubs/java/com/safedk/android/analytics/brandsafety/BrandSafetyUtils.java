// Stand-in for SafeDK's BrandSafetyUtils (build-time instrumentation of ad clicks): records nothing.
package com.safedk.android.analytics.brandsafety;

import android.content.Intent;

public class BrandSafetyUtils {
    public static void detectAdClick(Intent intent, String sdkPackage) {
    }
}
