package com.hjq.permissions;

import java.util.List;

/**
 * Stand-in for the XXPermissions library (not served by a registry): the result of a permission
 * request. Only the members the app calls.
 */
public interface OnPermissionCallback {

    /** all is true when every requested permission was granted. */
    void onGranted(List<String> permissions, boolean all);

    /** never is true when the user chose not to be asked again. */
    default void onDenied(List<String> permissions, boolean never) {
    }
}
