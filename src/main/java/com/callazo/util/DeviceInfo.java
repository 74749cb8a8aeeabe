/*
 * Reports the device's manufacturer and model, its API level as a string and a fixed OS name, and
 * bundles the three into one JSON object through JsonHelper.putSafely.
 */
package com.callazo.util;

import android.os.Build;

import org.json.JSONObject;

public final class DeviceInfo {
    public static String getDeviceType() {
        return Build.MANUFACTURER + "; " + Build.MODEL;
    }

    public static String getOsVersion() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    public static String getOsName() {
        return "Android";
    }

    public static JSONObject getDeviceInfo() {
        JSONObject infoObject = new JSONObject();
        JsonHelper.putSafely(infoObject, "deviceType", getDeviceType());
        JsonHelper.putSafely(infoObject, "osVersion", getOsVersion());
        JsonHelper.putSafely(infoObject, "os", getOsName());
        return infoObject;
    }
}
