/*
 * Derives a per-device identifier by joining the ANDROID_ID setting with Build.SERIAL and hashing
 * them into a name-based UUID. The value is computed once and cached for the life of the process.
 */
package com.pririvan.totalk.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class DeviceId {
    private static UUID cachedDeviceId;

    @SuppressWarnings("all")
    public static synchronized String getDeviceId(Context context) {
        // The synchronized method lets only one thread build the cache.
        if (cachedDeviceId == null) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A null ANDROID_ID becomes the text "null" through concatenation.
            String id = androidId + Build.SERIAL;
            try {
                cachedDeviceId = UUID.nameUUIDFromBytes(id.getBytes("utf8"));
            } catch (UnsupportedEncodingException e) {
                // The checked exception is rethrown unchecked, so callers need no handler.
                throw new RuntimeException(e);
            }
        }

        return cachedDeviceId.toString();
    }
}
