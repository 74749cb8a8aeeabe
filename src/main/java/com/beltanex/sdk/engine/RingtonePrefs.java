/*
 * Stores the ringtone URI and a vibrate switch in a private SharedPreferences file, which is
 * cached in a static field on first use.
 */
package com.beltanex.sdk.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.beltanex.sdk.Logger;

public class RingtonePrefs {

    private static SharedPreferences prefs;

    private static synchronized SharedPreferences.Editor editor(Context context) {
        return preferences(context).edit();
    }

    /**
     * Uses the application context, so the cached instance does not depend on the caller's
     * context.
     */
    private static synchronized SharedPreferences preferences(Context context) {
        if (prefs == null) {
            prefs = context.getApplicationContext().getSharedPreferences("fy_rtc_config", Context.MODE_PRIVATE);
        }
        return prefs;
    }

    public static String getRingtone(Context context) {
        // Falls back to the system default ringtone URI when nothing is stored. The marker
        // "no_ring", in any case, means silence and comes back as null, so callers must handle
        // null.
        String ring = preferences(context).getString("feiyu_ring", Settings.System.DEFAULT_RINGTONE_URI.toString());
        Logger.logDebug("getRing == ring:" + ring);
        if ("no_ring".equalsIgnoreCase(ring)) {
            ring = null;
        }
        return ring;
    }

    public static boolean isVibrateEnabled(Context context) {
        // Also requires the VIBRATE permission; without a stored value, vibration is enabled.
        return NetUtil.hasPermission(context, "android.permission.VIBRATE") && preferences(context).getBoolean("feiyu_vibrator_enabled", true);
    }

    public static void setRingtone(Context context, String ringtoneUri) {
        // commit writes synchronously and blocks the calling thread until the value is saved.
        editor(context).putString("feiyu_ring", ringtoneUri).commit();
    }

    public static void setVibrateEnabled(Context context, boolean enable) {
        editor(context).putBoolean("feiyu_vibrator_enabled", enable).commit();
    }
}
