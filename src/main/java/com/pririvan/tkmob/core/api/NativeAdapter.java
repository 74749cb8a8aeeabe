/*
 * Abstract contract for a native ad tied to a placement id: setListener registers a
 * NativeAdCallback, loadInto fills a FrameLayout, createAdView builds an AdView.
 */
package com.pririvan.tkmob.core.api;

import AdListenerHolder.NativeAdCallback;

import adview.AdView;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class NativeAdapter {

    public abstract void setListener(Context activity, NativeAdCallback listener);

    public abstract boolean isReady();

    /**
     * 释放广告资源
     */
    public abstract void release();

    public abstract boolean loadInto(Context activity, FrameLayout adContainer);

    public abstract boolean hasCache();

    public abstract AdView createAdView();

    public abstract String getPlacementId();

}
