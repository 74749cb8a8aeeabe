// Stand-in for SafeDK's DexBridge (build-time instrumentation): the hook App.onCreate calls does nothing here.
package com.safedk.android.internal;

import android.content.Context;

public class DexBridge {
    public static void appClassOnCreateBefore(Context context) {
    }
}
