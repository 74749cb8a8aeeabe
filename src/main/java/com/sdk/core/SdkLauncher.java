/*
 * Static entry point: activate hands the given Context's application context to one shared
 * SdkInitializer, and isActive reports its flag.
 */
package com.sdk.core;

import android.content.Context;

public final class SdkLauncher {

    private static SdkInitializer initializer = new SdkInitializer();

    public static void activate(Context context) {
        initializer.initialize(context.getApplicationContext());
    }

    public static boolean isActive() {
        return initializer.isInitialized();
    }
}
