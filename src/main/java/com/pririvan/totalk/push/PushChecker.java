/*
 * Checks the device for PushManager: a Huawei maker or brand, a Xiaomi device by AppUtils, whether
 * the current process is the app's main process, and whether the Play Store package is installed.
 * Each check is a static method with no state.
 */
package com.pririvan.totalk.push;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import com.pririvan.totalk.util.AppUtils;

import java.util.List;

/**
 * Tells PushManager which push providers this device can use.
 */
class PushChecker {

    static boolean isHuawei() {
        // Either field matching counts, with case ignored, so "HUAWEI" in the brand alone is
        // enough.
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER) || "huawei".equalsIgnoreCase(Build.BRAND);
    }

    static boolean isXiaomi() {
        return AppUtils.isXiaomi();
    }

    /**
     * True in the process named after the package, where push registration belongs.
     */
    static boolean isAppMainProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        // If the process list cannot be read, the process counts as main, so push registration is
        // not skipped.
        if (processes == null) {
            return true;
        }
        int pid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.pid == pid) {
                // Only the default process is named exactly after the package; a process such as
                // "<package>:push" returns false.
                return context.getPackageName().equals(info.processName);
            }
        }
        return true;
    }

    /**
     * True when the Google Play Store is installed.
     */
    static boolean isGooglePlayAvailable(Context context) {
        try {
            // Flag 0 asks only whether the package exists; a missing package throws and means
            // false.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
