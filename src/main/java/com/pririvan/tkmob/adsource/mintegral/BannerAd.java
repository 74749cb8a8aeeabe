/*
 * Loads one Mintegral banner into an MBBannerView and reports the result to a BannerAdCallback.
 * load sets up the SDK through MintegralHelper, builds the view, registers this object as its
 * banner listener and starts the request. The SDK then calls onLoadSuccessed or onLoadFailed,
 * which pass the result to the stored callback. The view and callback fields are shared by load,
 * the listener methods and destroy.
 */
package com.pririvan.tkmob.adsource.mintegral;

import AdListenerHolder.BannerAdCallback;
import com.pririvan.tkmob.core.util.Logger;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.mbridge.msdk.out.BannerAdListener;
import com.mbridge.msdk.out.BannerSize;
import com.mbridge.msdk.out.MBBannerView;
import com.mbridge.msdk.out.MBridgeIds;

public class BannerAd implements BannerAdListener {
    private MBBannerView bannerView;
    private BannerAdCallback listener;

    /**
     * A banner that failed to load has already been released and set to null by onLoadFailed, so a
     * later destroy skips a second release.
     */
    public void destroy() {
        if (bannerView != null) {
            bannerView.release();
        }
        listener = null;
        bannerView = null;
    }

    public void load(Context ctx, BannerAdCallback listener, Bundle serverParams) {
        // A null bundle or null callback ends the call before any view is created, and no callback
        // is sent.
        if (serverParams == null || listener == null)  return;

        this.listener = listener;
        MintegralHelper.initSdk(ctx, serverParams);
        final String[] unitIdInfo = MintegralHelper.getUnitIdParts(serverParams);
        // A unitId without a second part after an underscore ends the load here. The callback is
        // already stored but never hears back.
        if (unitIdInfo == null || unitIdInfo.length < 2) {
            Logger.error(" MintegralGameBanner, unitId is null");
            return;
        }

        bannerView = new MBBannerView(ctx);
        final Resources res = ctx.getResources();
        // Converts 50 dp to pixels, rounding half up: at density 2.75, 50 × 2.75 + 0.5 = 138.0,
        // which gives 138 px.
        int height = (int)(50 * res.getDisplayMetrics().density + 0.5f);
        bannerView.init(new BannerSize(3, 50, 320), unitIdInfo[0], unitIdInfo[1]);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
        bannerView.setLayoutParams(params);
        bannerView.setBannerAdListener(this);
        bannerView.setRefreshTime(30);
        Logger.debug(" MintegralGameBanner, Banner start load");
        bannerView.load();
    }

    @Override
    public void onLoadFailed(MBridgeIds ids, String err) {
        Logger.warn("MintegralGameBanner, Banner onAdFailedToLoad: " + err);
        // On failure the callback is told, and the view is released and dropped.
        if (listener != null) {
            listener.onAdLoadFailed(MintegralHelper.sourceName, err);
        }
        if (bannerView != null) {
            bannerView.release();
            bannerView = null;
        }
    }

    @Override
    public void onLoadSuccessed(MBridgeIds ids) {
        Logger.debug("MintegralGameBanner, Banner onLoadAd");
        if (listener != null) {
            // The loaded view itself is passed to the callback along with the source name.
            listener.onAdLoaded(bannerView, MintegralHelper.sourceName);
        }
    }

    /**
     * The remaining listener events are received but not passed on.
     */
    @Override
    public void onLogImpression(MBridgeIds mBridgeIds) {

    }

    @Override
    public void onClick(MBridgeIds mBridgeIds) {

    }

    @Override
    public void onLeaveApp(MBridgeIds mBridgeIds) {

    }

    @Override
    public void showFullScreen(MBridgeIds mBridgeIds) {

    }

    @Override
    public void closeFullScreen(MBridgeIds mBridgeIds) {

    }

    @Override
    public void onCloseBanner(MBridgeIds mBridgeIds) {

    }
}
