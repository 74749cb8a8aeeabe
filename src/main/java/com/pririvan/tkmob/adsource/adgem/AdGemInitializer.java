/*
 * Exposes one shared instance, created lazily through a nested holder class; its initialize method
 * takes an activity, a publisher id and a callback.
 */
package com.pririvan.tkmob.adsource.adgem;

import AdListenerHolder.AdCallback;

import android.app.Activity;

///初始化接口
public class AdGemInitializer {
    /**
     * The JVM initialises this holder, and thus INSTANCE, only on the first getInstance call.
     */
    private static final class InstanceHolder {
        private static final AdGemInitializer INSTANCE = new AdGemInitializer();
    }

    public static AdGemInitializer getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void initialize(Activity activity, String publisherId, AdCallback listener) {
    }
}
