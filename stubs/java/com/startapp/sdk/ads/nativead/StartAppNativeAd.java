// Stand-in for StartApp's StartAppNativeAd: loads the number of placeholder native ads asked for.
package com.startapp.sdk.ads.nativead;

import android.content.Context;

import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

import java.util.ArrayList;

import standin.ads.AdStandIn;

public class StartAppNativeAd extends Ad {
    private final ArrayList<NativeAdDetails> ads = new ArrayList<>();

    /**
     * The context is dropped in this stub, while StartApp's own class keeps it for requesting ads.
     */
    public StartAppNativeAd(Context context) {
    }

    public boolean loadAd(NativeAdPreferences preferences, AdEventListener listener) {
        ads.clear();
        AdStandIn.load(() -> {
            for (int i = 0; i < preferences.adsNumber; i++) ads.add(new NativeAdDetails());
            if (listener != null) listener.onReceiveAd(this);
        }, () -> {
            errorMessage = AdStandIn.NO_FILL;
            if (listener != null) listener.onFailedToReceiveAd(this);
        });
        return true;
    }

    public ArrayList<NativeAdDetails> getNativeAds() {
        return ads;
    }
}
