/*
 * Runs the in-call banner placement as a singleton that loads and shows banners across a list of
 * ad sources. loadBanner sends an "ad/fetchInterstitialSource" request; its reply is parsed and
 * filtered into adSourceList, and loadAd then takes one source, builds its adapter and shows it.
 * Each adapter reports back through adListener, which reports the result, forwards it to the
 * caller's bannerListener and cancels the pending timeout. A failed load before any success, or 15
 * s without a result, makes loadAd move on to the next source.
 */
package com.pririvan.tkmob;

import AdListenerHolder.BannerAdCallback;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.pririvan.tkmob.adsource.admob.AdmobConfig;
import com.pririvan.tkmob.adsource.facebook.FacebookAdHelper;
import com.pririvan.tkmob.core.AdReporter;
import com.pririvan.tkmob.core.AdFormat;
import com.pririvan.tkmob.core.AdSourceFactory;
import com.pririvan.tkmob.core.api.InterstitialAdapter;
import com.pririvan.tkmob.core.util.Logger;
import com.pririvan.tkmob.core.util.TkMobUtils;
import com.pririvan.tkmob.message.RequestMessage;
import com.pririvan.tkmob.message.ResponseListener;
import com.pririvan.tkmob.vo.AdSourceVO;
import com.pririvan.tkmob.vo.ResponseVO;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * InCallBannerAd manager
 */
public class InCallBannerAd {
    /**
     * Held weakly so the singleton does not keep a Context alive; once it is cleared, loadAd
     * empties the source list and stops.
     */
    private WeakReference<Context> contextRef;
    private InterstitialAdapter adapter;
    /**
     * Set by the first successful load and reset only by destroy; while it is false, each load
     * failure moves on to the next source.
     */
    private boolean loaded;
    private BannerAdCallback bannerListener;
    private List<AdSourceVO> adSourceList;
    private AdSourceVO currentAdSource;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * One Runnable instance is kept so that removeCallbacks and hasCallbacks in loadAd match the
     * same posted task.
     */
    private final Runnable loadTimeoutTask = this::onLoadTimeout;

    private static final class InstanceHolder {
        private static final InCallBannerAd instance = new InCallBannerAd();
    }

    public static InCallBannerAd getInstance() {
        return InstanceHolder.instance;
    }

    private InCallBannerAd() {
        loaded = false;
    }

    /**
     * Shared by every adapter that loadAd creates, so all callbacks land here whichever source
     * produced them.
     */
    private BannerAdCallback adListener = new BannerAdCallback() {
        @Override
        public void onAdLoaded(View view, String source) {
            Logger.debug("TkInCallBannerAd, onAdLoadSuccess source:  " + source);
            loaded = true;
            String placement = "incall_banner";
            AdSourceVO adSource = new AdSourceVO();
            adSource.setPlacement(placement);
            adSource.setAdSource(source);
            AdReporter.reportAdLoadSuccess(AdFormat.BANNER, adSource);
            if (bannerListener != null) {
                bannerListener.onAdLoaded(view, source);
            }

            // Cancelling the timeout stops onLoadTimeout from replacing a banner that has already
            // loaded.
            mainHandler.removeCallbacks(loadTimeoutTask);
        }

        @Override
        public void onAdLoadFailed(String source, String error) {
            Logger.warn("TkInCallBannerAd, onAdLoadFailed:  " + source);
            mainHandler.removeCallbacks(loadTimeoutTask);

            // Until some source has loaded, a failure moves on to the next source. Once loaded is
            // true, later failures are only forwarded.
            if (!loaded) {
                loadAd();
            }

            // If an adapter is loading again (for example, the one loadAd just created), the
            // failure is not passed to bannerListener.
            if ((adapter != null) && adapter.isLoading()) {
                Logger.warn("TkInCallBannerAd, onAdLoadFailed: source is isAdShowing, return");
                return;
            }
            if (bannerListener != null) {
                bannerListener.onAdLoadFailed(source, error);
            }
        }

        @Override
        public void onAdClicked(String source) {
            Logger.debug("TkInCallBannerAd, onAdClicked AdSource: " + source);
            // Clicks are reported only for sources matching the AdMob or Facebook platform names;
            // other sources are logged and dropped.
            if (!(AdmobConfig.platformName.equalsIgnoreCase(source)
                    || FacebookAdHelper.platformName.equalsIgnoreCase(source))) {
                return;
            }

            String placement = "incall_banner";
            AdSourceVO adSource = new AdSourceVO();
            adSource.setPlacement(placement);
            adSource.setAdSource(source);
            AdReporter.reportAdClick(AdFormat.BANNER, adSource);
        }
    };

    private void onFetchSourceResponse(Context context, String action, ResponseVO response) {
        // Only the fetch action sent by loadBanner is handled; any other reply leaves the current
        // list and context as they are.
        if (!"ad/fetchInterstitialSource".equals(action)) {
            Logger.warn("TkInCallBannerAd, action is not FetchSource");
            return;
        }
        this.contextRef = new WeakReference<>(context);
        // The reply payload is parsed into AdSourceVO items, then filtered and prepared by
        // TkMobUtils before loading starts.
        this.adSourceList = TkMobUtils.jsonToList(response.getPayload(), AdSourceVO.class);
        TkMobUtils.filterAdSources(this.adSourceList);
        TkMobUtils.disposeAdSource(this.adSourceList);
        Logger.debug("TkInCallBannerAd, banner newSource：" + adSourceList);
        loadAd();
    }

    private void onLoadTimeout() {
        Logger.debug("TkInCallBannerAd, load timeout，loadAd again");
        loadAd();
    }

    /**
     * Takes the next source, releases the previous adapter and shows a banner from a new one,
     * arming a 15 s timeout. With no context it clears the list and stops; with a null or empty
     * list or no polled source it just returns.
     */
    private void loadAd() {
        if ((contextRef == null) || (contextRef.get() == null)) {
            Logger.warn("TkInCallBannerAd, loadAd mWeakContext is null");
            if (adSourceList != null) {
                adSourceList.clear();
            }
            return;
        }

        if (adSourceList == null) {
            Logger.warn("TkInCallBannerAd, AdSourceVO list is null");
            return;
        }

        if (adSourceList.size() == 0) {
            Logger.warn("TkInCallBannerAd, AdSourceVO list is empty");
            return;
        }

        currentAdSource = TkMobUtils.pollAdSource(this.adSourceList);
        if (currentAdSource == null) {
            Logger.warn("TkInCallBannerAd, AdSourceVO is null");
            return;
        }
        Logger.info("TkInCallBannerAd: " + this.currentAdSource);

        Bundle adParams = AdSourceFactory.createAdParams(currentAdSource);
        // The old adapter is released before being replaced, so the singleton keeps one live
        // adapter at a time.
        if (adapter != null) {
            adapter.release();
        }
        adapter = AdSourceFactory.createBannerAd(currentAdSource);
        // A source whose params or adapter cannot be built is skipped by recursing into loadAd for
        // the next one.
        if (adParams == null || adapter == null) {
            Logger.warn("TkInCallBannerAd,  adParams: " + adParams
                    + " mAdapter: " + adapter);
            loadAd();
            return;
        }
        Logger.debug("TkInCallBannerAd, start load");
        adapter.show(contextRef.get(), true, adListener, adParams);
        // Try the next source if this one has not loaded within 15 s
        if (adSourceList.size() > 0 && !mainHandler.hasCallbacks(loadTimeoutTask)) {
            Logger.debug("TkInCallBannerAd, delayed 15 * 1000");
            mainHandler.postDelayed(loadTimeoutTask, 15 * 1000);
        }
    }

    /**
     * Releases the adapter and drops the context. Because the context is gone, a later loadAd call
     * clears the list instead of loading.
     */
    public void destroy() {
        if (contextRef != null) {
            contextRef.clear();
        }
        if (adapter != null) {
            adapter.release();
        }
        contextRef = null;
        loaded = false;
    }

    public void loadBanner(Context context, BannerAdCallback closeCallback) {
        // When the current adapter already reports ready, the call returns without replacing
        // bannerListener or fetching again.
        if ((adapter != null) && (adapter.isReady())) {
            Logger.warn("TkInCallBannerAd, ad is loading");
            return;
        }
        bannerListener = closeCallback;

        ResponseListener listener = (s, responseVO) -> {
            onFetchSourceResponse(context, s, responseVO);
        };
        // currentAdSource is cleared before the fetch, so it stays null until loadAd polls a
        // source from the new reply.
        currentAdSource = null;
        RequestMessage message = new RequestMessage.Builder()
                .action("ad/fetchInterstitialSource").param("placement", "incall_banner")
                .param("clientTimeStamp", System.currentTimeMillis())
                .reply(true)
                .responseListener(listener)
                .build();
        // The reply arrives through listener, which hands this call's context to
        // onFetchSourceResponse.
        TkMobManager.getInstance().sendMessage(message);
    }
}
