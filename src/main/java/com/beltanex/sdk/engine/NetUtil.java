/*
 * Static helpers for the engine: local time strings, an uppercase hex MD5 digest and a signature
 * built from SdkConfig, a main-thread check, permission checks, and queries on network state. The
 * network methods read the active connection from ConnectivityManager. getNetworkType returns an
 * int code, and networkTypeName turns that code into a label. getServerTime adds
 * SdkConfig.serverTimeOffset to the device clock. Nothing is cached; each call reads SdkConfig or
 * the Android services again.
 */
package com.beltanex.sdk.engine;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;

import com.beltanex.sdk.Logger;

import java.security.MessageDigest;

public class NetUtil {
	/**
	 * Formats the device's current local time with the fixed pattern through formatTime, so it
	 * does not include the server offset that getServerTime applies.
	 */
	public static String getDateTime() {
        String format = "yyyy-MM-dd HH:mm:ss";
        return formatTime(format);
    }

    /**
     * 把字符串转成md5摘要（大写十六进制）。
     */
    public static String md5Hex(String str) {
        // Lookup table mapping each 4-bit value 0–15 to its uppercase hex character.
        final char hexdigits[] = { '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so the digest of non-ASCII input
            // depends on that charset.
            m.update(str.getBytes());
            byte[] mds = m.digest();
            int j = mds.length;
            // Each digest byte becomes two characters, so MD5's 16 bytes give a 32-character
            // string.
            char hexChars[] = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte byte0 = mds[i];
                // >>> binds tighter than &, so this is (byte0 >>> 4) & 0xf. The byte is
                // sign-extended to int first and the mask keeps only the high nibble. E.g. byte
                // -89 is 0xFFFFFFA7, >>> 4 gives 0x0FFFFFFA, & 0xf gives 0xA, so 'A' here and '7'
                // on the next line.
                hexChars[k++] = hexdigits[byte0 >>> 4 & 0xf];
                hexChars[k++] = hexdigits[byte0 & 0xf];
            }
            return new String(hexChars);
        } catch (Exception e) {
            // Any failure, including a NullPointerException from a null str, yields an empty
            // string instead of an exception.
            return "";
        }
    }

    /**
     * 生成签名
     */
    public static String getSignature() {
    	// Host and client id are joined with no separator before hashing, so changing either
    	// SdkConfig value changes the signature.
    	return md5Hex(SdkConfig.serverHost + SdkConfig.clientId);
    }
    	

    /**
     * @return whether or not current thread is main thread
     */
    public static boolean isMainThread() {
        // ProbeManager and Publisher use this check to decide whether to run work directly or post
        // it through AsyncRunner.
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    /**
     * @return current time formatted with the given pattern
     */
    public static String formatTime(String pattern) {
        // android.text.format.DateFormat formats the millisecond timestamp in the device's default
        // time zone and returns a CharSequence.
        return DateFormat.format(pattern, System.currentTimeMillis())
                .toString();
    }

    /**
     * @return an int value represents network type. defined as following: 1 =
     *         WiFi, 2 = 2G, 3 = 3G, 4 = 4G, -1 not available, 0 other
     */
    public static int getNetworkType(Context context) {
        // Starts as 0 ("other"). If an exception is thrown before any assignment, 0 is returned,
        // not -1.
        int netType = 0;
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();


            // A missing or unavailable active network gives -1. Available types other than WiFi
            // and mobile keep 0.
            if (info != null && info.isAvailable()) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    netType = 1;
                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_UMTS: // 3g
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    // Raw subtype 17 is grouped with the 3G codes.
                    case 17:
                        netType = 3;
                        break;

                    case TelephonyManager.NETWORK_TYPE_LTE: // 4g
                        netType = 4;
                        break;

                    case TelephonyManager.NETWORK_TYPE_GPRS: // 2g
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        netType = 2;
                        break;

                    // Raw subtype 16 maps to 2, the same as the 2G group.
                    case 16:
                        netType = 2;
                        break;
                    // Mobile subtypes not listed above return 0.
                    default:
                        netType = 0;
                        break;
                    }
                }
            } else {
                netType = -1;
            }
        } catch (Exception e) {
            // Exceptions such as one from a null context are logged, and the method returns
            // whatever netType held at that point.
            Logger.logWarnWithThrowable("getNetworkType error", e);
        }
        return netType;
    }

    /**
     * check permission of input context
     */
    public static void checkPermission(Context context, String permission)
            throws SecurityException {
        // A null context counts as not granted, so the caller gets a SecurityException rather than
        // a NullPointerException.
        if (context == null
                || context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException(permission + " is not granted");
        }
    }

    /**
     * get server time
     */
    public static long getServerTime() {
    	// Both values are in milliseconds. With an offset of 0 this equals
    	// System.currentTimeMillis().
    	return  SdkConfig.serverTimeOffset + System.currentTimeMillis();
    }


    
    /**
     * check permissions of input context
     */
    public static void checkPermissions(Context context,
            String[] permissions) throws SecurityException {
        // The first missing permission's SecurityException propagates and stops the loop. An empty
        // array passes, and a null array throws NullPointerException.
        for (String permission : permissions) {
            checkPermission(context, permission);
        }
    }

    /**
     * @return whether or not the network connected
     */
    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // The fallback below runs only when there is no active network info at all. Info that
            // exists but is disconnected gives false directly.
            boolean connected = (info != null && info.isConnected());
            if (info == null) {
                // The comparison is strictly greater than LOLLIPOP, so on API 21 itself the scan
                // is skipped and the result stays false.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                    Network[] networks = cm.getAllNetworks();
                    // Reports connected as soon as any one network is connected.
                    for (Network network : networks) {
                        if (network == null) continue;
                        NetworkInfo networkInfo = cm.getNetworkInfo(network);
                        if (networkInfo != null && networkInfo.isConnected()) {
                            connected = true;
                            break;
                        }
                    }
                }
            }
            return connected;
        } catch (Exception e) {
            Logger.logWarnWithThrowable("isNetworkConnected error", e);
            return false;
        }
    }

    /**
     * @return check the context whether have the permission
     */
    public static boolean hasPermission(Context context, String permission) {
        try {
            // Unlike checkPermission, this returns false instead of throwing, including for a null
            // context, whose NullPointerException is caught.
            int ret = context.checkCallingOrSelfPermission(permission);
            return ret == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            Logger.logError("Method hasPermission error:" + e.getMessage());
            return false;
        }
    }

	/**
	 * network type name
	 */
	public static String networkTypeName(int networkType) {
		// Reverses getNetworkType's codes. Code 0 and any other unlisted value give "unknown".
		switch (networkType) {
		case 1:
			return "wifi";
		case 2:
			return "2G";
		case 3:
			return "3G";
		case 4:
			return "4G";
		case -1:
			return "unavailable";
		default:
			return "unknown";
		}
	}
}
