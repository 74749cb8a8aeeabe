package com.briletix.adfalcon.android.sdk;

/*
 * Stand-in for AdFalcon's ad type that the SDK hands to its listeners (the tree holds AdFalcon's
 * internals but not its entry classes; the ad service can't be had).
 */
public interface ADFAd {
}
