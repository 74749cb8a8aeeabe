/*
 * Abstract contract for a full-screen ad: load accepts any Context plus a callback and a Bundle of
 * arguments, while show needs an Activity.
 */
package com.pririvan.tkmob.core.api;

import AdListenerHolder.InterstitialAdCallback;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public abstract class FullScreenAdapter {

    public abstract void load(final Context activity, final InterstitialAdCallback callback, final Bundle args);

    public abstract boolean show(final Activity activity);

    public abstract boolean isLoaded();

    /**
     * 释放广告资源
     */
    public abstract void release();

    public abstract boolean isLoading();

    public abstract boolean isReady();
}
