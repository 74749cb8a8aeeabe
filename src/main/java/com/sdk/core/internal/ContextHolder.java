package com.sdk.core.internal;

import android.annotation.SuppressLint;
import android.content.Context;

/**
 * Maintains reference to the active application context.
 */
public class ContextHolder {

    @SuppressLint("StaticFieldLeak")
    /** The singleton reference. */
    private static ContextHolder instance = new ContextHolder();
    /** The application context. */
    private Context appContext;

    /**
     * Hidden default constructor.
     */
    private ContextHolder() {
    }

    /**
     * @return the singleton instance
     */
    public static ContextHolder getInstance() {
        return instance;
    }

    /**
     * @param context      to be set.
     */
    public void setContext(Context context) {
        // The application context is stored instead of the passed one, so a passed Activity is not
        // retained. Passing null clears the stored context.
        appContext = (context != null) ? context.getApplicationContext() : null;
    }

    /**
     * @return application context
     */
    public Context getContext() {
        return appContext;
    }

}
