/*
 * Caches the device advertising ID from Google Play services, fetching it on a background thread.
 * getAdvertisingId does not block: while nothing is cached, it starts a fetch and returns an empty
 * string. Callers therefore see the real ID only on a later call made after a fetch has succeeded.
 */
package com.pririvan.tkmob.core.util;

import com.pririvan.tkmob.core.TkMobProvider;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class AdvertisingIdHelper {
    private static String advertisingId;

    private AdvertisingIdHelper() {
    }

    public static String getAdvertisingId() {
        // The field is read once into a local, so the null check and the return see the same value
        // even if the fetch thread writes the field in between.
        String advertisingId = AdvertisingIdHelper.advertisingId;
        if (advertisingId == null) {
            prefetch();
            return "";
        } else {
            return advertisingId;
        }
    }

    private static void fetchAdvertisingId() {
        AdvertisingIdClient.Info adInfo = null;
        try {
            // Without the provider's Context no lookup is possible; the field stays null, and a
            // later getAdvertisingId call starts another fetch.
            if (TkMobProvider.get() == null) return;
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(TkMobProvider.get());
        } catch (Exception exception) {
            Logger.error("AdvertisingId, getId error: " + exception);
        }
        Logger.debug("AdvertisingId, get adInfo: " + adInfo);
        if (adInfo != null) {
            advertisingId = adInfo.getId();
            Logger.debug("AdvertisingId, get sIdentifier: " + advertisingId);
        }
    }

    public static void prefetch() {
        // getAdvertisingIdInfo blocks and may not run on the main thread, so each call starts a
        // new thread.
        new Thread(() -> fetchAdvertisingId()).start();
    }

}
