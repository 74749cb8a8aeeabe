/*
 * Holds the AdMob source's platform name and config keys, and reads the test flag and ad unit id
 * from a config Bundle, giving false or an empty id when the Bundle is null or lacks the key.
 */
package com.pririvan.tkmob.adsource.admob;

import android.os.Bundle;

public class AdmobConfig {
    public static String platformName = "admob";
    public static String totalkUnitKey = "admob_totalk";
    public static String backupKey1 = "admob_bak1";
    public static String backupKey2 = "admob_bak2";
    private static Boolean debugFlag = false;

    static boolean isTestEnabled(Bundle config) {
        return config != null && config.getBoolean("enable_test");
    }

    static String getUnitId(Bundle config) {
        String unitId = "";
        // A key that is present but holds null still returns null.
        if (config != null && config.containsKey("unitId")) {
            unitId = config.getString("unitId");
        }
        return unitId;
    }
}
