/*
 * Abstract contract whose single show call takes a Context, a viewShow flag, a BannerAdCallback
 * and a Bundle of arguments.
 */
package com.pririvan.tkmob.core.api;

import AdListenerHolder.BannerAdCallback;

import android.content.Context;
import android.os.Bundle;

public abstract class InterstitialAdapter {

    public abstract void show(final Context activity, boolean viewShow, final BannerAdCallback splashAdListener2, final Bundle args);

    /**
     * 释放广告资源
     */
    public abstract void release();

    public abstract boolean isReady();

    public abstract boolean isLoading();

}
