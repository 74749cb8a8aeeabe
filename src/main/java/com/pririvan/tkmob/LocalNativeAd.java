/*
 * Loads one native ad at a time through a shared singleton. loadAd sends a fetch request for the
 * "native" placement, and handleFetchResponse turns the reply into a filtered list of ad sources.
 * disposeData then takes a source from that list and starts its adapter. The internal listener
 * reports each outcome and forwards clicks and loads to the caller. On failure it calls
 * disposeData again for the next source, and reports NO_FILL once the list is empty. The install
 * methods only work after a load has left both adSource and currentAdSource set, and
 * loadLauncherAd separately hands the first "launcher_native" source to a callback.
 */
package com.pririvan.tkmob;

import adcallbacks.LauncherCallback;
import AdListenerHolder.NativeListAdListener;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.ColorInt;

import com.pririvan.tkmob.adsource.admob.AdmobConfig;
import com.pririvan.tkmob.adsource.facebook.FacebookAdHelper;
import com.pririvan.tkmob.core.TkAdError;
import com.pririvan.tkmob.core.AdFormat;
import com.pririvan.tkmob.core.AdReporter;
import com.pririvan.tkmob.core.AdSourceFactory;
import com.pririvan.tkmob.core.TkMobProvider;
import com.pririvan.tkmob.core.api.NativeListAdapter;
import com.pririvan.tkmob.core.util.Logger;
import com.pririvan.tkmob.core.util.TkMobUtils;
import com.pririvan.tkmob.message.Canceler;
import com.pririvan.tkmob.message.RequestMessage;
import com.pririvan.tkmob.message.ResponseListener;
import com.pririvan.tkmob.vo.AdSourceVO;
import com.pririvan.tkmob.vo.ResponseVO;

import java.util.List;

public class LocalNativeAd {
    /**
     * Caller's listener set through setListener; it may be null, so every forward checks it first.
     */
    private NativeListAdListener listener;
    private AdSourceVO currentAdSource;
    /**
     * Guards loadAd against overlapping requests; it is set from the sendMessage result and in
     * disposeData, and cleared by every callback, cancelLoading and reset.
     */
    private volatile boolean loading = false;
    private NativeListAdapter adSource;
    private List<AdSourceVO> adSourceList;
    /**
     * Set only in loadAd, so the cost logged in onAdFailed covers every source tried since that
     * call, not just the one that failed.
     */
    private long loadStartTime;

    /**
     * Passed to each adapter's load call; it sits between the adapter and the caller's listener so
     * reporting and fallback happen before the caller hears anything.
     */
    private NativeListAdListener internalListener = new NativeListAdListener() {
        @Override
        public void onAdClicked() {
            Logger.debug("LocalNativeAd, onAdClicked: " + currentAdSource.getAdSource());
            // Clicks are reported and forwarded only when the current source's name matches the
            // AdMob or Facebook platform name, ignoring case; clicks from any other source are
            // dropped.
            if (AdmobConfig.platformName.equalsIgnoreCase(currentAdSource.getAdSource())
                    || FacebookAdHelper.platformName.equalsIgnoreCase(currentAdSource.getAdSource())) {
                AdReporter.reportAdClick(AdFormat.NATIVE, currentAdSource);
                if (listener != null) {
                    listener.onAdClicked();
                }
            }
        }

        @Override
        public void onAdFailed(TkAdError error) {
            loading = false;
            AdReporter.reportAdLoadFailure(AdFormat.NATIVE, currentAdSource, error.getErrorMessage());
            long endTime = System.currentTimeMillis();
            long cost = endTime - loadStartTime;

            Logger.debug("LocalNativeAd, error load time ==> " + cost);
            // Fall back to the next ad source in the list.
            disposeData();
        }

        @Override
        public void onAdLoaded(String headline, String body, String callToAction, Drawable icon) {
            Logger.debug("LocalNativeAd, onAdLoaded");
            loading = false;
            AdReporter.reportAdLoadSuccess(AdFormat.NATIVE, currentAdSource);

            if (listener != null) {
                listener.onAdLoaded(headline, body, callToAction, icon);
            }
        }
    };

    /**
     * Picks the next source and starts its load; it runs after a fetch reply and again after each
     * adapter failure, which is what walks the list.
     */
    private void disposeData() {
        currentAdSource = null;
        if (adSourceList == null || adSourceList.isEmpty()) {
            Logger.error("disposeData,LocalNativeAd mSourceList is null");
            notifyLoadFailed();
            return;
        }

        currentAdSource = TkMobUtils.pollAdSource(adSourceList);
        // A null poll returns without clearing loading or telling the listener.
        if (currentAdSource == null) {
            Logger.warn("disposeData, mAdSourceVO is null");
            return;
        }
        Logger.info("disposeData, LocalNativeAd AdSourceVO: " + currentAdSource.getAdSource()
                + " size: " + adSourceList.size());

        Bundle bundle = AdSourceFactory.createAdParams(currentAdSource);
        adSource = AdSourceFactory.createNativeListAd(currentAdSource);
        // Missing params or no adapter ends the whole load with INTERNAL_ERROR instead of trying
        // the next source.
        if (bundle == null || adSource == null) {
            if (listener != null) {
                listener.onAdFailed(TkAdError.INTERNAL_ERROR);
            }
            loading = false;
            return;
        }

        // loading is set before load, so a callback that fires during load can still clear it.
        loading = true;
        adSource.load(TkMobProvider.get(), internalListener, bundle);
    }

    private void notifyLoadFailed() {
        loading = false;
        if (listener != null) {
            listener.onAdFailed(TkAdError.NO_FILL);
        }
    }

    /**
     * The instance is built on the first call through the holder class, which relies on the JVM's
     * thread-safe class initialisation.
     */
    public static LocalNativeAd getInstance() {
        return SingletonHolder.instance;
    }

    private static final class SingletonHolder {
        private static final LocalNativeAd instance = new LocalNativeAd();
    }


    private boolean isLoading() {
        return loading;
    }

    private void handleFetchResponse(String action, ResponseVO responseVO) {
        // Replies for other actions are ignored and leave loading unchanged.
        if (!"ad/fetchSource".equals(action)) {
            Logger.warn("LocalNativeAd action is not FetchSource");
            return;
        }
        // the native ad source to load
        adSourceList = TkMobUtils.jsonToList(responseVO.getPayload(), AdSourceVO.class);
        // The list goes through both filterAdSources and disposeAdSource before the first source
        // is chosen.
        TkMobUtils.filterAdSources(adSourceList);
        TkMobUtils.disposeAdSource(adSourceList);
        Logger.debug("LocalNativeAd disposeAdSource==> native new：" + adSourceList);
        disposeData();
    }

    /**
     * Static and separate from the singleton's load state; the callback gets null when the payload
     * parses to null or the list is empty after disposeAdSource, otherwise the first element.
     * Unlike handleFetchResponse, filterAdSources is not called here.
     */
    private static void handleLauncherResponse(LauncherCallback callback, String action, ResponseVO responseVO) {
        Logger.warn("TkNativeAd, ResponseHandler : " + responseVO);
        if (!"ad/fetchSource".equals(action)) {
            Logger.warn("action is not FetchSource");
            return;
        }
        // the native ad source to load
        List<AdSourceVO> adSourceList = TkMobUtils.jsonToList(responseVO.getPayload(), AdSourceVO.class);
        if (adSourceList == null) {
            if (callback != null) callback.onAdSourceFetched(null);
            Logger.warn("AdSourceVO requestLauncherAd list is null");
            return;
        }

        TkMobUtils.disposeAdSource(adSourceList);
        if (adSourceList.size() == 0) {
            if (callback != null) callback.onAdSourceFetched(null);
            Logger.warn("AdSourceVO requestLauncherAd list is empty");
            return;
        }

        Logger.debug("disposeAdSource==> launcher native new：" + adSourceList);

        if (callback != null) callback.onAdSourceFetched(adSourceList.get(0));
    }

    /**
     * Runs as the fetch request's canceler; REQUEST_ERROR is sent only if a load was in progress
     * and a listener exists, but the flag is cleared either way.
     */
    private void cancelLoading() {
        if (loading && listener != null) {
            loading = false;
            listener.onAdFailed(TkAdError.REQUEST_ERROR);
        }
        loading = false;
    }

    /**
     * Clears the list and current source and releases the adapter, but keeps the adSource
     * reference, so isLoaded afterwards depends on what isReady returns for a released adapter.
     */
    public void reset() {
        loading = false;
        adSourceList = null;
        currentAdSource = null;
        if (adSource != null) {
            adSource.release();
        }
    }

    /**
     * The install methods follow one pattern: they need both an adapter and a current source,
     * report a display only when the adapter call returns true, and turn any exception into false.
     */
    public boolean installBigAd(Context ctx, FrameLayout root, @ColorInt int bgColor) {
        if (adSource == null || currentAdSource == null) {
            Logger.info("LocalNativeAd, installBigAd mAdSourceVO is null");
            return false;
        }

        try {
            if (adSource.loadInto(ctx, root, bgColor, currentAdSource.isClickable())) {
                AdReporter.reportAdDisplay(AdFormat.NATIVE, currentAdSource);
                return true;
            }
        } catch (Exception e) {
            Logger.error("LocalNativeAd, installBigAd Exception" + e);
        }
        return false;
    }

    public boolean installMediumAd(Context ctx, FrameLayout parent) {
        if (adSource == null || currentAdSource == null) {
            Logger.info("LocalNativeAd, installMediumAd mAdSourceVO is null");
            return false;
        }

        try {
            if (adSource.fillView(ctx, parent, currentAdSource.isClickable())) {
                AdReporter.reportAdDisplay(AdFormat.NATIVE, currentAdSource);
                return true;
            }
        } catch (Exception e) {
            Logger.error("LocalNativeAd, installMediumAd Exception" + e);
        }
        return false;
    }

    public boolean installNativeAd(Context ctx, FrameLayout parent) {
        if (adSource == null || currentAdSource == null) {
            Logger.info("LocalNativeAd, installMediumAd mAdSourceVO is null");
            return false;
        }

        try {
            if (adSource.attachTo(ctx, parent, currentAdSource.isClickable())) {
                AdReporter.reportAdDisplay(AdFormat.NATIVE, currentAdSource);
                return true;
            }
        } catch (Exception e) {
            Logger.error("LocalNativeAd, installMediumAd Exception" + e);
        }
        return false;
    }

    /**
     * Unlike the other install methods, this one does not pass the source's clickable flag to the
     * adapter.
     */
    public boolean installRelativeMediumAd(Context ctx, RelativeLayout parent) {
        if (adSource == null || currentAdSource == null) {
            Logger.info("LocalNativeAd, installMediumAd mAdSourceVO is null");
            return false;
        }

        try {
            if (adSource.addTo(ctx, parent)) {
                AdReporter.reportAdDisplay(AdFormat.NATIVE, currentAdSource);
                return true;
            }
        } catch (Exception e) {
            Logger.error("LocalNativeAd, installMediumAd Exception" + e);
        }
        return false;
    }

    /**
     * Ready means the current adapter reports isReady; a null adapter, as before the first load,
     * gives false.
     */
    public boolean isLoaded() {
        return adSource != null && adSource.isReady();
    }

    public void setListener(NativeListAdListener listener) {
        this.listener = listener;
    }

    /**
     * Rejects a call while an ad is ready or a fetch is running; for example, a second loadAd
     * straight after the first sees loading true from sendMessage and returns.
     */
    public void loadAd() {
        if (isLoaded()) {
            Logger.warn("LocalNativeAd is already Loaded");
            return;
        }
        if (isLoading()) {
            Logger.warn("LocalNativeAd is Loading");
            return;
        }

        // Drops the previous list and releases the previous adapter before a new fetch.
        reset();
        loadStartTime = System.currentTimeMillis();
        // Fetch the native AdSource list.
        ResponseListener listener = (action, responseVO) -> handleFetchResponse(action, responseVO);
        Canceler canceler = () -> cancelLoading();
        RequestMessage requestMessage = new RequestMessage.Builder()
                .action("ad/fetchSource")
                .param("placement", "native")
                .param("clientTimeStamp", System.currentTimeMillis())
                .reply(true)
                .canceler(canceler)
                .responseListener(listener)
                .build();
        // If sendMessage returns false, loading stays false, so no load is running and a later
        // loadAd can try again.
        loading = TkMobManager.getInstance().sendMessage(requestMessage);
    }


    /**
     * Has no loading guard or canceler and leaves the singleton's state untouched; the result only
     * reaches the callback.
     */
    public void loadLauncherAd(LauncherCallback callback) {
        ResponseListener listener = (action, responseVO) -> handleLauncherResponse(callback, action, responseVO);
        RequestMessage requestMessage = new RequestMessage.Builder()
                .action("ad/fetchSource")
                .param("placement", "launcher_native")
                .param("clientTimeStamp", System.currentTimeMillis())
                .reply(true)
                .responseListener(listener)
                .build();
        TkMobManager.getInstance().sendMessage(requestMessage);
    }
}
