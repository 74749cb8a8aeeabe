/*
 * Derives a per-app device identifier by hashing the Android ID and package name into a name-based
 * UUID, which is computed once and cached for the process.
 */
package com.beltanex.sdk.engine;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class DeviceId {

    private static UUID deviceUuid;

    /**
     * Synchronized so that concurrent first calls compute the UUID only once. Later calls return
     * the cached value whatever context they pass.
     */
    public synchronized static String getDeviceId(Context context) {
        if (deviceUuid == null) {
            String tmDevice, androidId;
            String appId = context.getPackageName();

            androidId = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);

            // When the Android ID is empty, the literal "null" or the fixed value below, the build
            // serial is mixed in as well.
            if (!TextUtils.isEmpty(androidId)
                    && !"9774d56d682e549c".equals(androidId)
                            && !"null".equals(androidId)
            ) {
                tmDevice = androidId + appId;
            } else {
                tmDevice = androidId + Build.SERIAL + appId;
            }

            try {
                // nameUUIDFromBytes makes an MD5-based type 3 UUID, so the same input string
                // always gives the same id.
                deviceUuid = UUID.nameUUIDFromBytes(tmDevice.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }

        return deviceUuid.toString();
    }
}
