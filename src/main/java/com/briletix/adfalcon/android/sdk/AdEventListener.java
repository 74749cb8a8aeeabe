/*
 * Callbacks for an ad's load, failure, expand and close events.
 */
package com.briletix.adfalcon.android.sdk;

public interface AdEventListener {
    void onAdLoaded();

    void onAdFailed();

    void onAdExpanded();

    void onAdClosed();
}
