/*
 * Abstract contract for an app-wall ad source that fills a LinearLayout. A callback is registered
 * through setListener, and ads are then loaded (optionally for one placement), refreshed, shown,
 * bound or added to a layout, with release freeing resources. Most operations return a boolean
 * result, and getTitles and getImageUrls expose text and image URL lists.
 */
package com.pririvan.tkmob.core.api;

import AdListenerHolder.AdLoadCallback;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.List;

public abstract class AppWallAdapter {

    public abstract void setListener(final Context activity, final AdLoadCallback callback);

    public abstract boolean loadAd(final Context activity, final LinearLayout adView);

    public abstract boolean loadAdForPlacement(final Context activity, final String placementId, final LinearLayout adView);

    public abstract boolean refreshAd(final Context activity, final LinearLayout adView);

    public abstract boolean showAd(final Context activity, final boolean viewAd, final LinearLayout linearLayout);



    public abstract boolean bindView(final Context mContext, final LinearLayout adRoot);

    public abstract List<String> getTitles();

    public abstract List<String> getImageUrls();

    public abstract int getAdCount(Context mContext, LinearLayout adView, int position);

    public abstract boolean isEnabled();

    public abstract String getName();

    public abstract boolean addAdView(Context mContext, LinearLayout parent);


    public abstract boolean isReady();

    /**
     * 释放广告资源
     */
    public abstract void release();

}
