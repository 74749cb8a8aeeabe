/*
 * Shows a Mintegral banner through an MBBannerView. show() initializes the SDK, takes two unit ids
 * from the bundle, builds a new view at one of two sizes and starts a load with this adapter as
 * listener. The load callbacks update the loading and loaded flags and pass the view or the error
 * to the stored BannerAdCallback. A failed load releases the view, and release() drops both the
 * view and the callback.
 */
package com.pririvan.tkmob.adsource.mintegral;

import AdListenerHolder.BannerAdCallback;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.pririvan.tkmob.core.api.InterstitialAdapter;
import com.pririvan.tkmob.core.util.Logger;
import com.mbridge.msdk.out.BannerAdListener;
import com.mbridge.msdk.out.BannerSize;
import com.mbridge.msdk.out.MBBannerView;
import com.mbridge.msdk.out.MBridgeIds;

public class MintegralBannerAdapter extends InterstitialAdapter implements BannerAdListener {
    private MBBannerView bannerView;
    private BannerAdCallback adListener;
    /**
     * Set true on each successful load and cleared on the first forwarded click or on a failure,
     * so at most one click per load reaches the callback.
     */
    private boolean canReportClick = false;
    private boolean loaded = false;
    private boolean loading = false;

    @Override
    public void release() {
        if (bannerView != null) {
            bannerView.release();
        }
        bannerView = null;
        adListener = null;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public boolean isReady() {
        return loaded;
    }

    @Override
    public void show(Context ctx, boolean isBigBanner, BannerAdCallback callback, Bundle bundle) {
        // While a load is pending the call is ignored, and the current view and callback stay in
        // place.
        if (isLoading()) {
            Logger.warn(" MintegralBanneAdapter, Banner is loading");
            return;
        }
        // The callback is stored before the unit id check, so a bad bundle leaves it set but
        // starts no load and leaves loading false.
        adListener = callback;
        MintegralHelper.initSdk(ctx, bundle);
        String[] unitIdParts = MintegralHelper.getUnitIdParts(bundle);
        if (unitIdParts == null || unitIdParts.length < 2) {
            Logger.error(" MintegralBanneAdapter, unitId is null");
            return;
        }
        // Any earlier view is released before it is replaced, so a repeated show does not leave
        // the old view holding SDK resources.
        if (bannerView != null) {
            bannerView.release();
        }
        bannerView = new MBBannerView(ctx);
        BannerSize bannerSize = new BannerSize(4, 250, 320);
        if (isBigBanner) {
            bannerView.init(bannerSize, unitIdParts[0], unitIdParts[1]);
        } else {
            BannerSize bannerSize2 = new BannerSize(4, 50, 320);
            bannerView.init(bannerSize2, unitIdParts[0], unitIdParts[1]);
        }
        float scale = ctx.getResources().getDisplayMetrics().density;
        // Converts the banner height (250dp or 50dp) to pixels, rounded to nearest. For example, a
        // density of 2.75 gives 50 * 2.75 + 0.5 = 138 px.
        int height = (int) ((isBigBanner ? 250 : 50) * scale + 0.5f);
        bannerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height));
        bannerView.setBannerAdListener(this);
        bannerView.setRefreshTime(30);
        // loaded is cleared here so isReady reports false until this new load succeeds.
        loading = true;
        loaded = false;
        Logger.debug(" MintegralBanneAdapter, Banner start load");
        bannerView.load();
    }

    @Override
    public void onLoadSuccessed(MBridgeIds mBridgeIds) {
        Logger.debug("MintegralBanneAdapter, Banner onLoadAd");
        canReportClick = true;
        loading = false;
        // loaded becomes true only when a callback is present to receive the view; if release()
        // ran first, a late success leaves loaded false.
        if (adListener != null) {
            loaded = true;
            adListener.onAdLoaded(bannerView, MintegralHelper.sourceName);
        }
    }

    @Override
    public void onLoadFailed(MBridgeIds mBridgeIds, String msg) {
        Logger.warn("MintegralBanneAdapter, Banner onAdFailedToLoad: " + msg);
        loaded = false;
        canReportClick = false;
        loading = false;
        if (adListener != null) {
            adListener.onAdLoadFailed(MintegralHelper.sourceName, msg);
        }
        // The failed view is released and dropped, so the next show builds a new one.
        if (bannerView != null) {
            bannerView.release();
            bannerView = null;
        }
    }

    @Override
    public void onLogImpression(MBridgeIds mBridgeIds) {

    }

    @Override
    public void onClick(MBridgeIds mBridgeIds) {
        Logger.debug("MintegralBanneAdapter, Banner onAdClicked");
        if (adListener != null && canReportClick) {
            canReportClick = false;
            adListener.onAdClicked(MintegralHelper.sourceName);
        }
    }

    @Override
    public void onLeaveApp(MBridgeIds mBridgeIds) {

    }

    @Override
    public void showFullScreen(MBridgeIds mBridgeIds) {
        // Not used here
    }

    @Override
    public void closeFullScreen(MBridgeIds mBridgeIds) {
        // Not used here
    }

    @Override
    public void onCloseBanner(MBridgeIds mBridgeIds) {

    }
}
