// Stand-in for Appnext's AdLoader: loads a number of placeholder native ads, reporting each.
package com.appnext.nativeads;

import android.content.Context;

public class AdLoader {
    public static void load(Context context, String placementId, NativeAdRequest request, NativeAdListener listener, int count) {
        for (int i = 0; i < count; i++) {
            NativeAd ad = new NativeAd(context, placementId);
            ad.setAdListener(listener);
            ad.loadAd(request);
        }
    }
}
