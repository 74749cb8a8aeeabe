package com.veldavex.sdk.utils;

import android.content.Context;

/*
 * Stand-in for the VeldaVex SDK's utilities: sdk/OfferWall sets up the image loader before the SDK
 * check. The stand-in wall shows no remote images, so there is nothing to set up.
 */
public class SdkUtils {

    public static void initImageLoader(Context context) {
    }
}
