/*
 * Feeds a list of NativeAd objects to a banner carousel. Each page gets an AdHolder whose
 * FrameLayout is handed to LauncherNativeAdManager.installCallBanner, together with a style type
 * picked once per adapter.
 */
package com.pririvan.totalk.ui.dial;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pririvan.totalk.R;
import com.pririvan.totalk.ad.LauncherNativeAdManager;
import com.pririvan.totalk.util.AppUtils;
import com.google.android.gms.ads.nativead.NativeAd;
import com.youth.banner.adapter.BannerAdapter;
import com.youth.banner.util.BannerUtils;

import java.util.List;

public class CallAdAdapter extends BannerAdapter<NativeAd, RecyclerView.ViewHolder> {
    private Context mContext;
    /**
     * Set in the constructor and shared by every bound page, so all ads in one adapter use the
     * same style.
     */
    int type = 0;
    public CallAdAdapter(Context context, List<NativeAd> datas) {
        super(datas);
        mContext = context;
        // Collapses the random value to 0 or 1: for example 73 becomes 1 and 12 becomes 0, with 50
        // and above giving 1.
        type = AppUtils.randomInt(0, 100);
        if (type >= 50) {
            type = 1;
        } else {
            type = 0;
        }
    }

    @Override
    public void onBindView(RecyclerView.ViewHolder holder, NativeAd data, final int position, int size) {
        // The cast holds because onCreateHolder only creates AdHolder instances.
        CallAdAdapter.AdHolder fullAdHolder = (CallAdAdapter.AdHolder) holder;

        LauncherNativeAdManager.getInstance().installCallBanner(fullAdHolder.mView, data, type);
    }

    @Override
    public RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        return new CallAdAdapter.AdHolder(
                BannerUtils.getView(parent, R.layout.view_game_banner_ad_item));
    }

    public static class AdHolder extends RecyclerView.ViewHolder {
        FrameLayout mView;

        public AdHolder(@NonNull View view) {
            super(view);
            // item_layout is the container the ad manager fills when a page is bound.
            mView = view.findViewById(R.id.item_layout);
        }
    }
}
