/*
 * Callback that runs once the Audience Network SDK is ready for ad loads.
 */
package com.pririvan.tkmob.adsource.facebook;

public interface FacebookInitCallback {
    void onInitialized();
}
