/*
 * Checks and requests Android runtime permissions. The static has* methods ask a Context whether
 * one or several permissions are granted. The request path runs with(host), then permissions(...)
 * and requestCode(...), then request(). request() resolves the host to its Activity and calls the
 * system only on API 23 or later, and only when at least one listed permission is still missing.
 * The answer arrives in that Activity's permission-result callback, tagged with the chosen request
 * code.
 */
package com.pririvan.totalk.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

// 权限请求工具类。
public class PermissionRequest {
    private static final String READ_CONTACTS_PERMISSION = "android.permission.READ_CONTACTS";
    /**
     * Permissions that hasBasicPermissions requires all of at once.
     */
    public static String[] BASIC_PERMISSIONS = new String[]{
            "android.permission.READ_PHONE_STATE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"
    };

    /**
     * Set by permissions() and required before request(), which passes the same array to both the
     * denied check and the system request.
     */
    private String[] permissions;
    /**
     * Stays 0 unless requestCode() is called first.
     */
    private int requestCode;
    /**
     * Holds the Activity, androidx Fragment or framework Fragment given to with(). It is resolved
     * to an Activity again on each request().
     */
    private Object host;

    private PermissionRequest(Object host) {
        this.host = host;
    }

    //获取权限被拒绝的(静态方法)
    private static List<String> getDeniedPermissions(Activity activity, String... permission) {
        // Below API 23 the loop is skipped and the list stays empty, so request() sees nothing to
        // ask for.
        List<String> deniedList = new ArrayList<>();

        if (isRuntimePermissionSupported()) {
            for (String p : permission) {
                int permissionStatus = activity.checkSelfPermission(p);

                if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
                    deniedList.add(p);
                }
            }
        }

        return deniedList;
    }

    //获取宿主（Activity 或 Fragment）所在的 Activity
    private static Activity getActivity(Object object) {
        // A Fragment yields its attached Activity, which is null while detached. Any other host
        // type throws IllegalArgumentException.
        if (object instanceof Activity) {
            return (Activity) object;
        } else if (object instanceof Fragment) {
            return ((Fragment) object).getActivity();
        } else if (object instanceof android.app.Fragment) {
            return ((android.app.Fragment) object).getActivity();
        } else {
            throw new IllegalArgumentException("The " + object.getClass().getName() + " is not support.");
        }
    }

    //通常是判断现在有没有读通讯录的权限(特指读通讯录)
    public static boolean hasContactsPermission(Context context) {
        return hasPermission(context, READ_CONTACTS_PERMISSION);
    }

    public static boolean hasBasicPermissions(Context context) {
        return hasPermissions(context, BASIC_PERMISSIONS);
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        // Stops at the first permission that is not granted. An empty argument list returns true.
        for (String p : permissions) {
            if (!hasPermission(context, p)) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasPermission(Context context, String permission) {
        // A null context counts as not granted rather than throwing.
        return context != null && context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        //检查包是否被授予指定的权限(同意)。返回PackageManager.PERMISSION_GRANTED 如果被授予
    }

    private static boolean isRuntimePermissionSupported() {
        //6.0 以上支持运行时权限
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static PermissionRequest with(Activity activity) {
        return new PermissionRequest(activity);
    }

    public static PermissionRequest with(android.app.Fragment fragment) {
        return new PermissionRequest(fragment);
    }

    public static PermissionRequest with(Fragment fragment) {
        return new PermissionRequest(fragment);
    }

    //请求权限
    public void request() {
        // Both checks must pass. On older API levels, or when every permission is already granted,
        // no dialog is shown and no callback follows.
        if (isRuntimePermissionSupported() && getDeniedPermissions(getActivity(host), permissions).size() > 0) {
            ActivityCompat.requestPermissions(getActivity(host), permissions, requestCode);
        }
    }

    public PermissionRequest permissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public PermissionRequest requestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }
}
