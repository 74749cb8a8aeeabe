/*
 * Reads ad settings from an optional Bundle, returning false for the test flag and an empty unit
 * id when the bundle or key is absent.
 */
package com.pririvan.tkmob.adsource.adfalcon;

import android.os.Bundle;

class AdfalconHelper {
    static String SOURCE_NAME = "adfalcon";

    static boolean isTestEnabled(Bundle bundle) {
        if (bundle == null) {
            return false;
        }
        return bundle.getBoolean("enable_test");
    }

    static String getUnitId(Bundle bundle) {
        if (bundle != null && bundle.containsKey("unitId")) {
            return bundle.getString("unitId");
        }

        return "";
    }
}
