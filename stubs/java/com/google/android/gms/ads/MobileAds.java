// Stand-in for Google Mobile Ads' MobileAds (play-services-ads): initialisation of the stand-in network.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private static boolean initialized;

    public static void initialize(Context context) {
        initialized = true;
    }
}
