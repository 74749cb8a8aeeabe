/*
 * Decides whether the app runs in the expected environment by checking, in order, the package
 * name, the files-directory path, EmulatorDetector and root indicators. The first failing check
 * records an account event naming the reason and returns false without running the later checks.
 * True means all four passed.
 */
package com.pririvan.totalk.util;

import android.content.Context;
import android.text.TextUtils;

import com.pririvan.totalk.App;

public class SafetyChecker {

    /**
     * Strips the package name from the files path, and any dot left over flags the path. For
     * example "/data/user/0/com.pririvan.totalk/files" leaves "/data/user/0//files", which passes.
     */
    private static boolean isInstallPathNormal(Context ctx) {
        String filePath = ctx.getFilesDir().getAbsolutePath();
        String packName = ctx.getPackageName();
        String pathHead = filePath.replace(packName, "");
        return !pathHead.contains(".");
    }

    /**
     * 检查运行环境是否正常（包名、安装路径、模拟器、ROOT）
     *
     * @return true 环境正常，false 环境异常
     */
    public static boolean isEnvironmentSafe() {
        Context context = App.instance();
        // Compared against a fixed package name, so a build with a different applicationId fails
        // here.
        if (!TextUtils.equals(context.getPackageName(), "com.pririvan.totalk")) {
            AppUtils.logAccountEvent("abnormal_packname");
            return false;
        }

        if (!isInstallPathNormal(context)) {
            AppUtils.logAccountEvent("abnormal_path");
            return false;
        }

        if (EmulatorDetector.isEmulator()) {
            AppUtils.logAccountEvent("abnormal_mobile");
            return false;
        }

        if (isRooted(context)) {
            AppUtils.logAccountEvent("abnormal_root");
            return false;
        }

        return true;
    }

    private static boolean isRooted(Context context) {
        // Any one of six RootBeer checks marks the device as rooted, and evaluation stops at the
        // first that returns true.
        com.scottyab.rootbeer.RootBeer rootBeer = new com.scottyab.rootbeer.RootBeer(context);
        //通过各种检测方式, 来判断是否已经ROOT
        return rootBeer.detectRootManagementApps() ||
                rootBeer.detectPotentiallyDangerousApps() ||
                rootBeer.checkForSuBinary() ||
                rootBeer.checkForDangerousProps() ||
                rootBeer.checkForRWPaths() ||
                rootBeer.detectTestKeys();
    }
}
