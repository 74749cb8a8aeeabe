/*
 * Loads and shows one interstitial ad at a time through a singleton. requestAd asks the server,
 * via TkMobManager, for a list of ad sources and starts a five-second timer. Either handleResponse
 * or, if the timer wins, onRequestTimeout fills adSourceList. disposeData then takes one source
 * from the list, builds its adapter and starts the load. The shared adListener reports load,
 * display and click events, and on a failed load it moves on to the next source. All these steps
 * share the same fields and the isLoading and isTimeOut flags, so a new requestAd first releases
 * the previous adapter and list.
 */
package com.pririvan.tkmob;

import AdListenerHolder.InterstitialAdCallback;
import AdListenerHolder.CloseCallback;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.pririvan.tkmob.adsource.admob.AdmobConfig;
import com.pririvan.tkmob.adsource.facebook.FacebookAdHelper;
import com.pririvan.tkmob.core.AdFormat;
import com.pririvan.tkmob.core.AdReporter;
import com.pririvan.tkmob.core.AdSourceFactory;
import com.pririvan.tkmob.core.api.FullScreenAdapter;
import com.pririvan.tkmob.core.util.Logger;
import com.pririvan.tkmob.core.util.TkMobUtils;
import com.pririvan.tkmob.message.RequestMessage;
import com.pririvan.tkmob.message.ResponseListener;
import com.pririvan.tkmob.vo.AdSourceVO;
import com.pririvan.tkmob.vo.ResponseVO;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TkInterstitialAd {

    /**
     * Set by requestAd and cleared when a load ends or the chain of sources runs out; while it is
     * true, further requestAd calls return early.
     */
    private boolean isLoading = false;
    /**
     * Set when the five-second timer fires before the server reply, so the late reply is dropped
     * once and the flag is reset.
     */
    private boolean isTimeOut = false;
    /**
     * Held weakly so the singleton does not keep the requesting Activity alive; disposeData stops
     * if the Activity has been collected.
     */
    private WeakReference<Activity> activityRef;
    private FullScreenAdapter adapter;
    private List<AdSourceVO> adSourceList;
    private AdSourceVO adSource;
    private CloseCallback callback;
    /**
     * A single Runnable instance, so removeCallbacks in handleResponse cancels exactly the timer
     * that requestAd posted.
     */
    private final Runnable timeoutRunnable = this::onRequestTimeout;
    /**
     * Bound to the main looper, so the timeout callback runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());


    /**
     * Holder idiom: the instance is built on the first getInstance call, and JVM class
     * initialization ensures it is built only once.
     */
    private static final class InstanceHolder {
        private static final TkInterstitialAd INSTANCE = new TkInterstitialAd();
    }

    public static TkInterstitialAd getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private TkInterstitialAd() {
    }

    /**
     * One listener is shared by every adapter this class creates; its display, close and click
     * handlers do nothing while adSource is null.
     */
    private final InterstitialAdCallback adListener = new InterstitialAdCallback() {
        @Override
        public void onLoadSuccess(String adapter) {
            AdSourceVO source = new AdSourceVO();
            source.setPlacement("interstitial");
            source.setAdSource(adapter);
            AdReporter.reportAdLoadSuccess(AdFormat.INTERSTITIAL, source);

            // Only the flag is cleared; the loaded adapter stays in the adapter field for isReady
            // and showAd.
            isLoading = false;
        }

        @Override
        public void onLoadFailed(String adapter, String error) {
            isLoading = false;

            // Moves on to the next source in adSourceList; when the list is empty, disposeData
            // ends with adSource null.
            disposeData();
        }

        @Override
        public void onAdOpened() {
            if (adSource == null) {
                Logger.warn("TkInterstitialAd, onAdOpened mShowAdSourceVO is null");
                return;
            }
            Logger.warn("TkInterstitialAd, onAdOpened");
            AdReporter.reportAdDisplay(AdFormat.INTERSTITIAL, adSource);
        }

        @Override
        public void onAdClosed() {
            if (adSource == null) {
                Logger.warn("TkInterstitialAd, couldRequestAd mInterstitialAdSourceVO is null");
                return;
            }
            // The close is only forwarded to the caller; no new request is started here.
            if (callback != null) {
                callback.onClosed();
            }
        }

        @Override
        public void onAdClicked() {
            if (adSource == null) {
                Logger.warn("TkInterstitialAd, onAdClicked mInterstitialAdSourceVO is null");
                return;
            }
            Logger.debug("TkInterstitialAd, onAdClicked  AdSource: " + adSource.getAdSource());
            String platformName = adSource.getAdSource();
            // Clicks are reported only for the AdMob and Facebook platforms; clicks from other
            // sources are only logged.
            if (AdmobConfig.platformName.equalsIgnoreCase(platformName)
                    || FacebookAdHelper.platformName.equalsIgnoreCase(platformName)) {
                AdReporter.reportAdClick(AdFormat.INTERSTITIAL, adSource);
            }
        }
    };

    /**
     * Picks the next ad source and starts loading it. Each early exit clears isLoading and leaves
     * adSource null, which isReady, showAd and the listener treat as no ad. If the factory gives
     * no params or no adapter, the method calls itself to try the next polled source, so recursion
     * depth grows with the number of unusable sources.
     */
    private void disposeData() {
        adSource = null;
        Logger.debug("TkInterstitialAd, disposeData");
        if (activityRef == null || activityRef.get() == null) {
            Logger.error("TkInterstitialAd, mWeakReference is null");
            isLoading = false;
            return;
        }
        if (adSourceList == null || adSourceList.isEmpty()) {
            Logger.error("TkInterstitialAd, disposeData  mSourceList is null");
            isLoading = false;
            return;
        }
        adSource = TkMobUtils.pollAdSource(adSourceList);
        if (adSource == null) {
            Logger.warn("TkInterstitialAd, AdSourceVO is null");
            isLoading = false;
            return;
        }
        Logger.info("TkInterstitialAd, disposeData AdSourceVO: " + adSource.getAdSource() + " size: " + adSourceList.size());
        Bundle adParams = AdSourceFactory.createAdParams(adSource);
        adapter = AdSourceFactory.createInterstitialAd(adSource);
        if (adParams == null || adapter == null) {
            Logger.warn("TkInterstitialAd,  adParams: " + adParams + " mAdapter: " + adapter);
            isLoading = false;
            disposeData();
            return;
        }
        // The load runs asynchronously; the result comes back through adListener, which either
        // clears isLoading or calls disposeData again.
        adapter.load(activityRef.get(), adListener, adParams);
    }

    private void handleResponse(String action, ResponseVO resp) {
        // Only the reply to the source-fetch action is processed; any other action just clears
        // isLoading.
        if (!"ad/fetchInterstitialSource".equals(action)) {
            Logger.warn("TkInterstitialAd, action is not FetchSource");
            isLoading = false;
            return;
        }
        // The timer is cancelled before the timeout check, so a reply that arrives in time stops
        // the fallback from running.
        handler.removeCallbacks(timeoutRunnable);
        // If the fallback has already started, this reply is ignored so two load chains do not run
        // on the same fields.
        if (isTimeOut) {
            Logger.warn("TkInterstitialAd, ResponseHandler is TimeOut, return");
            isTimeOut = false;
            return;
        }
        Logger.debug("TkInterstitialAd, requestAd res: " + resp);
        adSourceList = TkMobUtils.jsonToList(resp.getPayload(), AdSourceVO.class);
        TkMobUtils.filterAdSources(adSourceList);
        if (adSourceList == null) {
            Logger.warn("TkInterstitialAd, AdSourceVO list is null");
            isLoading = false;
            return;
        }
        // The list is passed through TkMobUtils once more before disposeData takes the first
        // source from it.
        TkMobUtils.disposeAdSource(adSourceList);
        Logger.debug("disposeAdSource==> Interstitial new："+adSourceList);
        disposeData();
    }

    // Falls back to a default AdMob unit when the source request times out
    private void onRequestTimeout() {
        // Marking the timeout lets handleResponse discard the server reply if it still arrives.
        // The fallback list holds a single source, so if its load fails the chain ends with
        // adSource null.
        Logger.warn("TkInterstitialAd, requestAd ws is TimeOut");
        isTimeOut = true;
        AdSourceVO fbAdSource = new AdSourceVO();
        fbAdSource.setAdSource(AdmobConfig.platformName);
        fbAdSource.setPlacement("interstitial");
        fbAdSource.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adSourceList = new ArrayList<>();
        adSourceList.add(fbAdSource);
        Logger.warn("TkInterstitialAd, requestAd disposeData");
        disposeData();
    }

    public void setCallback(CloseCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns whether the current adapter is ready to show. When nothing is ready and the adapter
     * is not still loading, or there is no adapter at all, the close callback fires at once, so a
     * caller waiting on onClosed gets an answer.
     */
    public boolean canShow() {
        boolean couldShow = false;
        // This local reads the adapter's own loading state, not the isLoading field.
        boolean isLoading = false;
        if (adSource != null && adapter != null) {
            couldShow = adapter.isReady();
            isLoading = adapter.isLoading();
        }
        Logger.debug("TkInterstitialAd, couldMessageAdShow couldShow: " + couldShow + " isLoading: " + isLoading);
        if (!couldShow && !isLoading && callback != null) {
            callback.onClosed();
        }
        return couldShow;
    }

    /**
     * Drops the Activity reference, releases the adapter and forgets the sources; isLoading,
     * isTimeOut and the posted timer are left unchanged.
     */
    public void release() {
        if (activityRef != null) {
            activityRef.clear();
        }
        if (adapter != null) {
            adapter.release();
        }
        adSource = null;
        adSourceList = null;
    }

    public boolean isReady() {
        if (adSource != null && adapter != null) {
            return adapter.isReady();
        }
        return false;
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public boolean isShowing() {
        if (adSource == null) {
            Logger.debug("TkInterstitialAd, isShowing adSourceVO is  null");
            return false;
        }
        // Answers with the adapter's loaded state rather than tracking whether an ad is on screen.
        return adapter != null && adapter.isLoaded();
    }

    public void requestAd(final Activity activity) {
        if (isLoading) {
            Logger.warn("TkInterstitialAd, requestAd is Loading, return");
            return;
        }
        final ResponseListener lis = (action, resp) -> handleResponse(action, resp);
        // Release runs before the new Activity is stored, so the old reference is cleared and the
        // old adapter is released.
        release();
        isLoading = true;
        isTimeOut = false;
        // If no reply arrives within 5000 ms, onRequestTimeout loads the fallback source.
        handler.postDelayed(timeoutRunnable, 5 * 1000);
        activityRef = new WeakReference<>(activity);
        RequestMessage reqMsg = new RequestMessage.Builder()
                .action("ad/fetchInterstitialSource")
                .param("placement", "interstitial")
                .param("clientTimeStamp", System.currentTimeMillis())
                .reply(true)
                .responseListener(lis)
                .build();
        // When the socket is not connected, TkMobManager queues the message, and the timer may
        // fire before it is ever sent.
        TkMobManager.getInstance().sendMessage(reqMsg);
    }

    /**
     * Shows the loaded ad if possible. On any failure with a non-null Activity it starts a new
     * request, so a failed show also refills the ad for the next attempt. Returns false when no ad
     * was shown.
     */
    public boolean showAd(final Activity activity) {
        boolean isShowSuccess = false;
        if (activity == null) {
            Logger.warn("TkInterstitialAd, showAd activity is null");
            return isShowSuccess;
        }
        if (adSource == null) {
            Logger.warn("TkInterstitialAd, showAd AdSourceVO is null");
            requestAd(activity);
            return isShowSuccess;
        }
        if (adapter != null) {
            isShowSuccess = adapter.show(activity);
        } else {
            Logger.warn("TkInterstitialAd, mAdapter is null");
        }
        Logger.debug("TkInterstitialAd, showAd isShowSuccess: " + isShowSuccess);
        if (!isShowSuccess) {
            requestAd(activity);
        }
        return isShowSuccess;
    }
}
