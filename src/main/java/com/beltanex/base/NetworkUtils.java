/*
 * Static helpers for testing whether the active network is usable and for taking the user part of
 * a SIP address.
 */
package com.beltanex.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null here, which returns false.
        return networkInfo != null
                && networkInfo.isConnected()
                && isUsableNetworkType(networkInfo.getType(), networkInfo.getSubtype());
    }

    /**
     * Removes every "sip:" and then keeps the text before the first "@", e.g. "sip:1001@host"
     * gives "1001"; a null address throws NullPointerException.
     */
    public static String extractUserPart(String sipAddress) {
        String address = sipAddress;
        if (address.contains("sip:")) {
            address = address.replace("sip:", "");
        }
        if (address.contains("@")) {
            return address.split("@")[0];
        }
        return address;
    }

    private static boolean isUsableNetworkType(int type, int subtype) {
        // Type 0 is ConnectivityManager.TYPE_MOBILE; every other type passes, while mobile is
        // rejected for subtypes 1, 2 and 11 (GPRS, EDGE and iDEN in TelephonyManager).
        if (type != 0) {
            return true;
        }
        return (subtype == 1 || subtype == 2 || subtype == 11) ? false : true;
    }
}
