/*
 * Callback interface with a single success notification for initialization and no failure method.
 */
package com.pririvan.tkmob.adsource.admob;

public interface InitListener {
    void onInitSuccess();
}
