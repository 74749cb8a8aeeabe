/*
 * Shared ad type keys, an ad request code and a retry limit used across the ad package.
 */
package com.pririvan.totalk.ad;

public class AdConstants {

    public final static String TYPE_NATIVE = "native";
    final static String TYPE_BANNER = "banner";
    public final static String TYPE_INTERSTITIAL = "interstitial";
    final static String TYPE_REWARD = "reward";

    public static final int REQUEST_CODE_AD = 10000;

    final static int RETRY_LIMIT = 3;
}
