/*
 * Checks Android runtime permissions and requests them through a small builder. The static helpers
 * ask a Context whether each permission is granted. The builder, made by with(...) from an
 * Activity or either Fragment type, stores a request code and a permission list for request() to
 * use. request() asks the system only on API 23 (M) or later, and only when at least one listed
 * permission is not granted; it then asks for the whole list, and the answer arrives in the
 * activity's permission callback with the given code.
 */
package com.pririvan.totalk.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class Permissions {
    public static final String READ_CONTACTS = "android.permission.READ_CONTACTS";
    /**
     * The set checked by hasAllPermissions.
     */
    public static String[] ALL_PERMISSIONS = new String[] {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            READ_CONTACTS
    };


    private Object target;
    private int requestCode;
    private String[] permissions;

    private Permissions(Object target) {
        this.target = target;
    }

    public static boolean hasContactsPermission(Context context) {
        return hasPermission(context, READ_CONTACTS);
    }

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean hasAllPermissions(Context context) {
        return hasPermissions(context, ALL_PERMISSIONS);
    }

    public static boolean hasPermission(Context context, String permission) {
        // A null context counts as not granted.
        if (context != null) {
            return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        return false;
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        // An empty list counts as fully granted.
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }


    public static Permissions with(Activity activity) {
        return new Permissions(activity);
    }

    public static Permissions with(androidx.fragment.app.Fragment fragment) {
        return new Permissions(fragment);
    }

    public static Permissions with(android.app.Fragment fragment) {
        return new Permissions(fragment);
    }

    /**
     * If this is never called, the request code stays 0.
     */
    public Permissions requestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public Permissions permissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public void request() {
        // permissions(...) must be called first, and a fragment target must be attached so that
        // getActivity returns its activity.
        if (isMarshmallowOrLater() && findDeniedPermissions(toActivity(target), permissions).size() > 0) {
            ActivityCompat.requestPermissions(toActivity(target), permissions, requestCode);
        }
    }

    private static List<String> findDeniedPermissions(Activity activity, String... permission) {
        List<String> denyPermissions = new ArrayList<>();
        // Below M the list stays empty, because permissions are granted at install time.
        if (isMarshmallowOrLater()) {
            for (String value : permission) {
                if (activity.checkSelfPermission(value) != PackageManager.PERMISSION_GRANTED) {
                    denyPermissions.add(value);
                }
            }
        }
        return denyPermissions;
    }

    /**
     * Fragments are resolved to their host activity, so permission checks and requests run on that
     * activity.
     */
    private static Activity toActivity(Object target) {
        if (target instanceof Activity) {
            return (Activity) target;
        } else if (target instanceof androidx.fragment.app.Fragment) {
            return ((androidx.fragment.app.Fragment) target).getActivity();
        } else if (target instanceof android.app.Fragment) {
            return ((android.app.Fragment) target).getActivity();
        } else {
            throw new IllegalArgumentException("The " + target.getClass().getName() + " is not support.");
        }
    }

}
