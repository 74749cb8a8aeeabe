/*
 * Loads a banner ad by asking TkMobManager for a list of ad sources for the "banner" placement and
 * then trying those sources one at a time until one loads. requestBanner sends the fetch, and the
 * reply reaches onFetchResponse, which keeps the caller's context weakly, prepares the list and
 * starts loadAd. loadAd takes the next source, builds its params and adapter through
 * AdSourceFactory, shows it, and arms a 15-second timeout on the main-looper handler. A failure
 * reported to adCallback, or the timeout, moves on to the next source, while a success cancels the
 * timeout and is reported. The class is a single shared instance, so every request shares the
 * list, adapter and flags.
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
import com.pririvan.tkmob.core.AdFormat;
import com.pririvan.tkmob.core.AdReporter;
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

public class BannerAd {
    /**
     * Set by adCallback.onAdLoaded and reset for each fetched list; while true, load failures no
     * longer start the next source.
     */
    private boolean adLoaded = false;
    private List<AdSourceVO> adSourceList;
    private BannerAdCallback listener;
    private AdSourceVO currentAdSource;
    private InterstitialAdapter adapter;
    /**
     * Held weakly so that a fetched list does not keep the requesting Context alive. When it is
     * cleared, loadAd stops.
     */
    private WeakReference<Context> contextRef;
    /**
     * Bound to the main looper, so the timeout task always runs on the main thread.
     */
    private final Handler handler = new Handler(android.os.Looper.getMainLooper());
    /**
     * One fixed Runnable, so that hasCallbacks and removeCallbacks can find exactly this pending
     * timeout.
     */
    private final Runnable timeoutTask = this::onLoadTimeout;

    public static BannerAd getInstance() {
        return BannerAd.Holder.instance;
    }

    private void onLoadTimeout() {
        Logger.debug("TkBannerAd, load timeout，loadAd again");
        // Releases the adapter that timed out before loadAd replaces it with the adapter for the
        // next source.
        if (adapter != null) {
            adapter.release();
        }
        loadAd();
    }

    private void onFetchResponse(Context context, String action, ResponseVO response) {
        if (!"ad/fetchInterstitialSource".equals(action)) {
            Logger.warn("TkBannerAd, action is not FetchSource");
            return;
        }
        if (listener != null)
        {
            // The raw payload is passed to the listener before it is parsed, so the listener sees
            // it even if the list turns out empty.
            listener.onSourceSelected(response.getPayload());
        }
        contextRef = new WeakReference<>(context);
        adSourceList = TkMobUtils.jsonToList(response.getPayload(), AdSourceVO.class);
        TkMobUtils.filterAdSources(adSourceList);
        TkMobUtils.disposeAdSource(adSourceList);
        Logger.debug("disposeAdSource==> banner new：" + adSourceList);
        // Cleared so that failures within the new list advance through its sources again.
        adLoaded = false;
        loadAd();
    }

    private static void onFetchResponseForListener(BannerAdCallback listener, String action,
                                                   ResponseVO response) {
        if (!"ad/fetchInterstitialSource".equals(action)) {
            Logger.warn("requestGameAdVo, action is not FetchSource");
            return;
        }
        if (listener != null)
        {
            listener.onSourceSelected(response.getPayload());
        }
    }

    private void loadAd() {
        // Without a live context, no source can be shown, so the pending list is cleared and
        // nothing more is tried.
        if (contextRef == null || contextRef.get() == null) {
            Logger.warn("TkBannerAd, loadAd mWeakContext is null");
            adSourceList.clear();
            return;
        }
        if (adSourceList == null) {
            Logger.warn("TkBannerAd, AdSourceVO list is null");
            return;
        }

        if (adSourceList.size() == 0) {
            Logger.warn("TkBannerAd, AdSourceVO list is empty");
            return;
        }
        // TkMobUtils picks the source to try. A null result ends the attempt without a callback to
        // the listener.
        currentAdSource = TkMobUtils.pollAdSource(adSourceList);
        if (null == currentAdSource) {
            Logger.warn("TkBannerAd, AdSourceVO is null");
            return;
        }
        Logger.info("TkBannerAd: " + currentAdSource);
        Bundle adParams = AdSourceFactory.createAdParams(currentAdSource);
        adapter = AdSourceFactory.createBannerAd(currentAdSource);
        // A source that yields no params or no adapter is skipped by recursing straight into the
        // following one, without arming a timeout.
        if (adParams == null || adapter == null) {
            Logger.warn("TkBannerAd,  adParams: " + adParams + " mAdapter: " + adapter);
            // try the next ad source
            loadAd();
            return;
        }
        Logger.debug("TkBannerAd, start load");
        // adCallback, not the caller's listener, is handed to the adapter, so every result passes
        // through this class first.
        adapter.show(contextRef.get(), false, adCallback, adParams);
        // The timeout is armed only while more sources remain and none is already pending, so at
        // most one timer runs. 15 * 1000 gives 15000 ms.
        if (adSourceList.size() > 0 && !handler.hasCallbacks(timeoutTask)) {
            Logger.debug("TkBannerAd, delayed 15 * 1000");
            handler.postDelayed(timeoutTask, 15 * 1000);
        }
    }

    /**
     * Releases only the current adapter and does nothing if no source has been tried yet.
     */
    public void destroy() {
        if (adapter == null) {
            return;
        }
        adapter.release();
    }

    public void requestBanner(Context context, final BannerAdCallback callback) {
        // While the current adapter is loading, no new fetch is made.
        if(null != adapter && adapter.isLoading()){
            Logger.warn("TkBannerAd, ad is loading");
            return;
        }
        // Replaces any earlier listener, so only the latest caller receives results.
        this.listener = callback;
        ResponseListener responseListener = (action, response) -> {
            onFetchResponse(context, action, response);
        };
        this.currentAdSource = null;
        RequestMessage message = new RequestMessage.Builder()
                .action("ad/fetchInterstitialSource")
                .param("placement", "banner")
                .param("clientTimeStamp", System.currentTimeMillis())
                .reply(true)
                .responseListener(responseListener)
                .build();
        TkMobManager.getInstance().sendMessage(message);
    }


    /**
     * Unlike requestBanner, this only forwards the fetched payload to the given callback. It
     * leaves the listener, the source list and the adapter untouched.
     */
    public void requestIngameBanner(BannerAdCallback callback) {
        ResponseListener responseListener = (action, response) -> {
            onFetchResponseForListener(callback, action, response);
        };
        this.currentAdSource = null;
        RequestMessage message = new RequestMessage.Builder()
                .action("ad/fetchInterstitialSource")
                .param("placement", "ingame_banner")
                .param("clientTimeStamp", System.currentTimeMillis())
                .reply(true)
                .responseListener(responseListener)
                .build();
        TkMobManager.getInstance().sendMessage(message);
    }

    private BannerAd() {

    }

    /**
     * Passed to every adapter this class creates. It reports loads and clicks and decides whether
     * a failure reaches the caller's listener.
     */
    private final BannerAdCallback adCallback = new BannerAdCallback() {
        @Override
        public void onAdClicked(String adSource) {
            Logger.debug("TkBannerAd, onAdClicked AdSource: " + adSource);
            // Only sources whose name matches the Admob or Facebook platform name are reported as
            // clicks. Others are only logged.
            if (AdmobConfig.platformName.equalsIgnoreCase(adSource)
                    || FacebookAdHelper.platformName.equalsIgnoreCase(adSource)) {
                AdSourceVO adSourceVO = new AdSourceVO();
                adSourceVO.setPlacement("banner");
                adSourceVO.setAdSource(adSource);
                AdReporter.reportAdClick(AdFormat.BANNER, adSourceVO);
            }
        }

        @Override
        public void onAdLoadFailed(String adSource, String reason) {
            Logger.warn("TkBannerAd, onAdLoadFailed:  " + adSource);
            // Cancels the pending timeout first, so the next loadAd can arm a fresh one.
            handler.removeCallbacks(timeoutTask);
            // adLoaded is reset for each fetched source list, so after a success within that list
            // later failures no longer advance to the next source.
            if (!adLoaded)
            {
                loadAd();
            }
            // If loadAd has just started another adapter that is still loading, the failure is
            // kept from the listener. The listener hears it only when no further attempt is in
            // progress.
            if (adapter != null && adapter.isLoading())
            {
                Logger.warn("TkBannerAd, onAdLoadFailed: source is isAdShowing, return");
                return;
            }
            if (listener != null) {
                listener.onAdLoadFailed(adSource, reason);
            }
        }

        @Override
        public void onAdLoaded(View view, String adSource) {
            Logger.debug("TkBannerAd, onAdLoadSuccess source:  " + adSource);
            adLoaded = true;
            AdSourceVO adSourceVO = new AdSourceVO();
            adSourceVO.setPlacement("banner");
            adSourceVO.setAdSource(adSource);
            AdReporter.reportAdLoadSuccess(AdFormat.BANNER, adSourceVO);
            if (listener != null)
            {
                listener.onAdLoaded(view, adSource);

            }
            // Cancelled after the success, so the timeout cannot release an adapter that has
            // loaded.
            handler.removeCallbacks(timeoutTask);
        }
    };

    /**
     * Holder idiom: the instance is created on first use of getInstance, and JVM class
     * initialization makes that creation happen once.
     */
    private static final class Holder {
        private static final BannerAd instance = new BannerAd();
    }
}
