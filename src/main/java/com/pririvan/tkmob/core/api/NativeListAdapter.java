/*
 * Declares what an ad implementation must provide: a load that reports through a listener and
 * takes an argument bundle, readiness and placement queries, placement into a layout, and release
 * of the ad. No behaviour is defined here, so what each boolean result means is up to each
 * subclass.
 */
package com.pririvan.tkmob.core.api;

import AdListenerHolder.NativeListAdListener;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.ColorInt;

/**
 * Abstract banner contract. A container can be filled through loadInto, attachTo, addTo or
 * fillView.
 */
public abstract class NativeListAdapter {

    public abstract void load(final Context activity, final NativeListAdListener listener, final Bundle args);

    public abstract boolean loadInto(final Context activity, final FrameLayout bannerView, @ColorInt int bg, boolean viewShow);

    public abstract boolean attachTo(final Context activity, final FrameLayout bannerView, final boolean viewShow);

    public abstract boolean addTo(final Context activity, RelativeLayout layout);

    public abstract boolean isReady();

    public abstract String getPlacementId();

    /**
     * 释放广告资源
     */
    public abstract void release();

    public abstract boolean fillView(final Context activity, final FrameLayout bannerContainer, final boolean viewShow);

}
