/*
 * Reads device and app state: installed user packages, network type, storage, locale, carrier,
 * audio, battery, install times and root indicators. It also opens Play Store or browser links and
 * configures WebViews. Most readers catch any Throwable, print it, and return a default such as
 * "", 0, "UNKNOWN" or null. All activity launches go through the startActivity and
 * startActivityForResult wrappers at the end, which log the call and pass the intent to
 * BrandSafetyUtils.detectAdClick before starting it.
 */
package ly.persona.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;

import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class DeviceUtils {

    /**
     * Collects the package names of installed apps that lack FLAG_SYSTEM. On failure it returns
     * whatever was collected so far, which may be an empty list.
     */
    public static ArrayList<String> getUserPackageNames(Context context) {
        ArrayList<String> userApps = new ArrayList<>();

        try {
            final PackageManager pm = context.getPackageManager();
            List<ApplicationInfo> packages = pm.getInstalledApplications(0);
            for (ApplicationInfo packageInfo : packages) {
                if ((packageInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 1
                        || (packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                    continue;
                }
                userApps.add(packageInfo.packageName);
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }

        return userApps;
    }

    /**
     * Returns a Configuration orientation constant such as ORIENTATION_PORTRAIT or
     * ORIENTATION_LANDSCAPE.
     */
    public final static int getOrientation(Activity activity) {
        return activity.getResources().getConfiguration().orientation;
    }

    /**
     * Returns "WIFI" if Wi-Fi is connected or connecting. Otherwise an active mobile connection
     * maps to "G2", "G3" or "G4", with "DATA" for unlisted types, and anything else gives "NO".
     * For example, HSPA gives "G3". Unlike most readers here, this catches nothing, so errors from
     * the system services reach the caller.
     */
    public static String getNetworkClass() {
        ConnectivityManager cm = (ConnectivityManager) AdSdk.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        int networkType = ((TelephonyManager) AdSdk.getAppContext().getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType();

        if (wifiInfo.isConnectedOrConnecting()) {
            return "WIFI";

        } else if (mobileInfo != null && mobileInfo.isConnectedOrConnecting()) {
            switch (networkType) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return "G2";

                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return "G3";

                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "G4";

                default:
                    return "DATA";
            }
        }

        return "NO";
    }

    public final static void openMarket(final Activity activity, final String packageName) throws Throwable {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        boolean marketFound = false;

        // find all applications able to handle our intent
        final List<ResolveInfo> otherApps = activity.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo otherApp : otherApps) {
            if (otherApp.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                ActivityInfo otherAppActivity = otherApp.activityInfo;
                ComponentName componentName = new ComponentName(
                        otherAppActivity.applicationInfo.packageName,
                        otherAppActivity.name
                );
                intent.setComponent(componentName);
                startActivityForResult(activity, intent, 0x8a);
                marketFound = true;
                break;
            }
        }

        if (!marketFound) {
            openInBrowser(activity, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the viewer. An empty or null link
     * does nothing, and launch failures are only printed.
     */
    public final static void openUrl(Context context, String link) {
        if (!TextUtils.isEmpty(link)) {
            try {
                Intent marketLinkIntent = new Intent(Intent.ACTION_VIEW);
                marketLinkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                marketLinkIntent.setData(Uri.parse(link));
                startActivity(context, marketLinkIntent);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isMarketUrl(@NonNull String url) {
        return !TextUtils.isEmpty(url) &&
                (url.startsWith("market") || url.contains("play.google.com"));
    }

    /**
     * Does nothing for a null WebView. Remote debugging is turned on only on API 19+ and only for
     * debuggable builds. JavaScript is enabled, and jsInterface is exposed to page scripts as
     * "Android". The cache is disabled and DOM storage is enabled. Views use hardware layers on
     * API 19+ and software layers below.
     */
    @SuppressLint("JavascriptInterface")
    public static void configureWebView(Object jsInterface, WebView webView) {
        if (webView == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (webView.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(true);
        webView.setScrollbarFadingEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalFadingEdgeEnabled(false);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.addJavascriptInterface(jsInterface, "Android");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Returns {width, height} in pixels, or null for a null context.
     */
    public final static int[] getScreenSize(Context context) {

        if (context != null) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            return new int[]{dm.widthPixels, dm.heightPixels};
        }
        return null;
    }

    /**
     * Local time of day only, for example "14:03:07.125", with no date.
     */
    public static String getTimeStamp() {
        return new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
    }

    public final static void openInBrowser(final Activity activity, final String link) throws Throwable {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setData(Uri.parse(link));
        startActivityForResult(activity, i, 0x8a);
    }

    /**
     * Free bytes on external storage as a float. For example, 4096-byte blocks × 1,000,000
     * available blocks gives 4,096,000,000. Before API 18 the int getters are widened to long
     * before multiplying.
     */
    public static float getAvailableStorage() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long blockSize, availableBlocks;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = statFs.getBlockSizeLong();
            availableBlocks = statFs.getAvailableBlocksLong();
        } else {
            blockSize = statFs.getBlockSize();
            availableBlocks = statFs.getAvailableBlocks();
        }

        return blockSize * availableBlocks;
    }

    /**
     * The country of the configuration locale, for example "US". Returns "" when none is set or on
     * error.
     */
    public static String getCountryCode(Context context) {
        String countryCode = "";
        try {
            countryCode = context.getResources().getConfiguration().locale.getCountry();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return countryCode;
    }

    /**
     * Reports true as soon as a file named "su" exists in any listed directory. It only checks
     * that the files exist.
     */
    public static boolean isRooted() {
        boolean result = false;
        try {
            String[] paths = { "/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/",
                    "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/" };
            for (String path : paths) {
                if (new File(path + "su").exists()) {
                    return true;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return result;
    }

    /**
     * Returns "" on failure. The operator name itself can also be empty, for example with no
     * network.
     */
    public static String getCarrierName(Context context) {
        String providerName = "";

        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            providerName = manager.getNetworkOperatorName();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return providerName;
    }

    /**
     * Current music volume divided by the stream maximum, so 7 of 15 gives about 0.467. Returns
     * null on failure. If getMusicVolume fails, it returns 0 and the ratio becomes 0, not null.
     */
    public static @FloatRange(from = 0, to = 1) Float getVolumeRatio(Context context) {
        Float volumeRatio = null;

        try {
            final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            volumeRatio = (float) getMusicVolume(context) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return volumeRatio;
    }

    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    public static String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    /**
     * Returns 0 on failure, which looks the same as a muted stream.
     */
    public static int getMusicVolume(Context context) {
        int volume = 0;
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return volume;
    }

    /**
     * Returns 1 for the normal ringer mode. Silent, vibrate and failure all return 0.
     */
    public static int isRingerNormal(Context context) {
        boolean isRingerNormal = false;
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int ringerMode = audioManager.getRingerMode();
            if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                isRingerNormal = true;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return isRingerNormal ? 1 : 0;
    }

    /**
     * Passing a null receiver returns the sticky battery intent without registering anything. A
     * status not listed in the switch, or a missing extra, leaves "UNKNOWN".
     */
    public static String getBatteryStatus(Context context) {
        String batteryStatus = "UNKNOWN";

        try {
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatusIntent = context.registerReceiver(null, filter);

            if (batteryStatusIntent != null) {
                int intBatteryStatus = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                switch (intBatteryStatus) {
                    case BatteryManager.BATTERY_STATUS_CHARGING:

                        batteryStatus = "CHARGING";
                        break;
                    case BatteryManager.BATTERY_STATUS_FULL:

                        batteryStatus = "FULL";
                        break;
                    case BatteryManager.BATTERY_STATUS_DISCHARGING:

                        batteryStatus = "DISCHARGING";
                        break;
                    case BatteryManager.BATTERY_STATUS_NOT_CHARGING:

                        batteryStatus = "NOT_CHARGING";
                        break;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return batteryStatus;
    }

    /**
     * Example: level 45 on scale 100 gives 0.45. A level of 0, missing extras, or a failure gives
     * null.
     */
    public static @FloatRange(from = 0, to = 1) Float getBatteryLevel(Context context) {
        Float batteryLevel = null;

        try {
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatusIntent = context.registerReceiver(null, filter);
            if (batteryStatusIntent != null) {
                int rawBatteryLevel = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int batteryScale = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                if (rawBatteryLevel > 0 && batteryScale > 0) {
                    batteryLevel = (float) rawBatteryLevel / batteryScale;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return batteryLevel;
    }

    /**
     * Install time in epoch milliseconds from PackageInfo, or null on failure.
     */
    public static Long getFirstInstallTime(Context context) {
        Long firstInstallTime = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0);
            firstInstallTime = packageInfo.firstInstallTime;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return firstInstallTime;
    }

    /**
     * Uses the APK file's modification time. A file that does not exist makes lastModified return
     * 0 rather than null.
     */
    public static Long getLastUpdateTime(Context context) {
        Long lastUpdateTime = null;
        try {
            String sourceDir = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).sourceDir;
            File appFile = new File(sourceDir);
            lastUpdateTime = appFile.lastModified();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return lastUpdateTime;
    }

    /**
     * A null intent is ignored. Otherwise the intent is logged and reported before it is started.
     */
    public static void startActivityForResult(Activity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) return;
        BrandSafetyUtils.detectAdClick(intent, "ly.persona.sdk");
        activity.startActivityForResult(intent, requestCode);
    }

    public final static void startActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;
        BrandSafetyUtils.detectAdClick(intent, "ly.persona.sdk");
        context.startActivity(intent);
    }
}
