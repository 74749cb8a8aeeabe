// Stand-in support for Google Mobile Ads' native ads: which AdListener each loaded ad reports its clicks to.
package com.google.android.gms.ads.nativead;

import android.view.View;

import com.google.android.gms.ads.AdListener;

import java.util.Map;
import java.util.WeakHashMap;

public class StandInNativeAds {
    private static final Map<NativeAd, AdListener> LISTENERS = new WeakHashMap<>();

    public static NativeAd create(AdListener listener) {
        NativeAd ad = new NativeAd();
        synchronized (LISTENERS) {
            if (listener != null) LISTENERS.put(ad, listener);
        }
        return ad;
    }

    static void bind(NativeAd ad, View container, View callToAction) {
        AdListener listener;
        synchronized (LISTENERS) {
            listener = LISTENERS.get(ad);
        }
        if (listener == null) return;
        // Reported at binding, while the library waits until the ad is on screen.
        listener.onAdImpression();
        View clickable = callToAction != null ? callToAction : container;
        clickable.setOnClickListener(v -> {
            listener.onAdClicked();
            listener.onAdOpened();
        });
    }
}
