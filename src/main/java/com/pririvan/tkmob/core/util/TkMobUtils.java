/*
 * Static helpers for the ad SDK. They shape ad-source lists by distribution channel and user age,
 * read the channel and other meta-data from the manifest, parse JSON with fastjson and schedule
 * work on the main thread. The channel comes from the CHANNEL meta-data of the context returned by
 * TkMobProvider.get(), and isGooglePlayChannel reads it again on each call. disposeAdSource and
 * filterAdSources both branch on that channel and change the caller's list in place, and
 * pollAdSource then removes entries in a fixed order of preference. runOnUiThread and runDelayed
 * share one main-looper Handler.
 */
package com.pririvan.tkmob.core.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.alibaba.fastjson.JSON;
import com.pririvan.tkmob.TkMobManager;
import com.pririvan.tkmob.adsource.admob.AdmobConfig;
import com.pririvan.tkmob.adsource.applovin.AppLovinUtils;
import com.pririvan.tkmob.adsource.facebook.FacebookAdHelper;
import com.pririvan.tkmob.adsource.mintegral.MintegralHelper;
import com.pririvan.tkmob.core.TkMobProvider;
import com.pririvan.tkmob.vo.AdSourceVO;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class TkMobUtils {

    /**
     * Bound to the main Looper when the class loads, so posted work runs on the UI thread
     * whichever thread posts it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Inclusive at both ends: Math.random() lies in [0,1), so for min 3 and max 5 it is scaled by
     * 3 and truncated to 0..2, giving 3..5.
     */
    public static int randomInt(int minValue, int maxValue) {
        return minValue + (int)(Math.random() * ((maxValue - minValue) + 1));
    }


    /**
     * Changes the list in place, and because of each break, each step touches at most one entry.
     */
    public static void disposeAdSource(List<AdSourceVO> list) {
        if (list == null || list.isEmpty()) {
            return;
        }

        Logger.debug("disposeAdSource==> old：" + list);

        if (isGooglePlayChannel()) {
            Iterator<AdSourceVO> iterator = list.iterator();
            while (iterator.hasNext()) {
                AdSourceVO item = iterator.next();
                if (AdmobConfig.totalkUnitKey.equalsIgnoreCase(item.getAdSource())) {
                    iterator.remove();
                    break;
                }
            }
        } else {
            // Off the two listed channels, the first entry matching any of the four names is
            // dropped, and then the first totalkUnitKey entry is renamed; for example,
            // [platformName, totalkUnitKey] becomes a single platformName entry.
            Iterator<AdSourceVO> iterator = list.iterator();
            while (iterator.hasNext()) {
                AdSourceVO item = iterator.next();
                if (AdmobConfig.platformName.equalsIgnoreCase(item.getAdSource())
                        || AdmobConfig.backupKey1.equalsIgnoreCase(item.getAdSource())
                        || AdmobConfig.backupKey2.equalsIgnoreCase(item.getAdSource())
                        || FacebookAdHelper.platformName.equalsIgnoreCase(item.getAdSource())
                ) {
                    iterator.remove();
                    break;
                }
            }
            // Renaming after the removal loop keeps the renamed entry from being dropped by it.
            for (AdSourceVO item : list) {
                if (AdmobConfig.totalkUnitKey.equalsIgnoreCase(item.getAdSource())) {
                    item.setAdSource(AdmobConfig.platformName);
                    break;
                }
            }
        }
    }

    /**
     * Only users younger than 13 on one of the two listed channels are affected: every entry whose
     * source is not one of the four names below is removed, and in all other cases the list is
     * left as is.
     */
    public static void filterAdSources(List<AdSourceVO> list) {
        if (list == null || list.isEmpty()) {
            return;
        }

        int age = TkMobManager.getInstance().getAge();
        if (age >= 13) {
            return;
        }

        if (isGooglePlayChannel()) {
            Iterator<AdSourceVO> iterator = list.iterator();
            while (iterator.hasNext()) {
                AdSourceVO item = iterator.next();
                if (!MintegralHelper.sourceName.equalsIgnoreCase(item.getAdSource())
                    && !FacebookAdHelper.platformName.equalsIgnoreCase(item.getAdSource())
                    && !AdmobConfig.totalkUnitKey.equalsIgnoreCase(item.getAdSource())
                    && !AdmobConfig.platformName.equalsIgnoreCase(item.getAdSource())
                ) {
                    iterator.remove();
                }
            }
        }
    }

    public static int dp2px(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Adding 0.5 before truncation rounds to the nearest pixel; for example, 10dp at density
        // 2.75 gives 27.5 + 0.5, which becomes 28.
        return (int) (dp * displayMetrics.density + 0.5F);
    }


    /**
     * Reads the running Application by reflection from ActivityThread.currentApplication; any
     * Throwable is logged and null is returned, so callers must check for null.
     */
    @SuppressLint({"PrivateApi", "CatchGeneralException"})
    public static Context getCurrentContext() {
        try {
            @SuppressLint("PrivateApi")
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method method = activityThreadClass.getMethod("currentApplication");
            return (Context) method.invoke(null, (Object[]) null);
        } catch (Throwable e) {
            Logger.error("Failed to fetch Context from ActivityThread.");
        }
        return null;
    }


    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " (API " + Build.VERSION.SDK_INT + ")";
    }

    /**
     * Never returns null: a missing provider context or missing meta-data both give "".
     */
    public static String getChannel() {
        if (TkMobProvider.get() == null) {
            return "";
        }

        String channel = getMetaData(TkMobProvider.get(), "CHANNEL");
        return channel != null ? channel : "";
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * A null context or a missing meta-data Bundle throws inside the try block, and that is caught
     * like a lookup failure, so the result is null.
     */
    public static String getMetaData(Context context, String key) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            return metaData.getString(key);
        } catch (Exception e) {
            Logger.error("getMetaData error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Removes and returns one entry in this order: platformName, backupKey1,
     * AppLovinUtils.NETWORK_NAME, backupKey2, and otherwise the head of the list. Each tier scans
     * the whole list, so a preferred entry wins even if it comes later; for example, [X,
     * backupKey1, platformName] returns platformName and leaves [X, backupKey1]. A null or empty
     * list returns null.
     */
    public static AdSourceVO pollAdSource(List<AdSourceVO> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }

        Iterator<AdSourceVO> iterator = list.iterator();
        while (iterator.hasNext()) {
            AdSourceVO item = iterator.next();
            if (AdmobConfig.platformName.equalsIgnoreCase(item.getAdSource())) {
                iterator.remove();
                return item;
            }
        }

        iterator = list.iterator();
        while (iterator.hasNext()) {
            AdSourceVO item = iterator.next();
            if (AdmobConfig.backupKey1.equalsIgnoreCase(item.getAdSource())) {
                iterator.remove();
                return item;
            }
        }

        iterator = list.iterator();
        while (iterator.hasNext()) {
            AdSourceVO item = iterator.next();
            if (AppLovinUtils.NETWORK_NAME.equalsIgnoreCase(item.getAdSource())) {
                iterator.remove();
                return item;
            }
        }

        iterator = list.iterator();
        while (iterator.hasNext()) {
            AdSourceVO item = iterator.next();
            if (AdmobConfig.backupKey2.equalsIgnoreCase(item.getAdSource())) {
                iterator.remove();
                return item;
            }
        }

        // The list is known to be non-empty here because of the check at the top.
        AdSourceVO vo = list.get(0);
        list.remove(0);

        return vo;
    }


    /**
     * Calls getChannel up to twice, and each call reads the package meta-data again.
     */
    public static boolean isGooglePlayChannel() {
        return TextUtils.equals("googlePlay", getChannel())
                || TextUtils.equals("transsion", getChannel());
    }


    @SuppressLint("MissingPermission")
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null networkInfo means there is no active network.
        return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
    }

    /**
     * Returns null both for empty input and on a parse error, so a caller cannot tell the two
     * apart from the result.
     */
    public static <T> List<T> jsonToList(String json, Class<T> clazz) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        try {
            return JSON.parseArray(json, clazz);
        } catch (Exception e) {
            Logger.error("parseArray [" + clazz + "] error: " + e.getMessage());
            return null;
        }
    }

    /**
     * A null provider context throws inside the try block as well, so false means either not
     * installed or the lookup failed.
     */
    public static boolean isPackageExisted(String targetPackage){
        try {
            PackageManager pm = TkMobProvider.get().getPackageManager();

            pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
            return true;
        } catch (Exception e) {
            Logger.error("isPackageExisted, error: " + e.getMessage());
            return false;
        }
    }

    public static <T> T jsonToObject(String json, Class<T> clazz) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        try {
            return JSON.parseObject(json, clazz);
        } catch (Exception e) {
            Logger.error("parseObject [" + clazz + "] error: " + e.getMessage());
            return null;
        }
    }

    /**
     * On the main thread the runnable runs at once, before this returns; from any other thread it
     * is queued.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public static boolean isWithin3Hours(long time) {
        long current = new Date().getTime();
        // The window is 10,800,000 ms. A time in the future gives a negative difference and so
        // also returns true.
        return (current - time) < (3 * 60 * 60 * 1000L);
    }

    /**
     * Returns the shared handler so the caller can use removeCallbacks(runnable); clearing all of
     * its messages would also drop other work posted through this class.
     */
    public static Handler runDelayed(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
        return mainHandler;
    }
}
