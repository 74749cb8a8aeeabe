/*
 * Runs the rewarded-ad placement as a singleton that fetches a source list, loads one ad from it
 * and shows it on request. fetchAdSource sends the fetch request, and onFetchSourceResponse
 * filters the reply and calls loadAd. loadAd builds an adapter for one source and loads it,
 * reporting back through rewardListener. A failure moves on to the next source; a success empties
 * the list so no further loads run. canShow and checkAdReady poll readiness and restart loading
 * when it stalls, while showAd shows the ad and immediately fetches sources for the next one.
 * closeListener learns whether the user earned the reward and whether reporting it succeeded.
 */
package com.pririvan.tkmob;

import AdListenerHolder.AdListener;
import AdListenerHolder.AdLoadListener;
import AdListenerHolder.RewardListener;

import android.app.Activity;
import android.os.Bundle;

import com.pririvan.tkmob.adsource.admob.AdmobConfig;
import com.pririvan.tkmob.adsource.facebook.FacebookAdHelper;
import com.pririvan.tkmob.core.AdReporter;
import com.pririvan.tkmob.core.AdFormat;
import com.pririvan.tkmob.core.AdSourceFactory;
import com.pririvan.tkmob.core.api.RewardedAdapter;
import com.pririvan.tkmob.core.util.Logger;
import com.pririvan.tkmob.core.util.TkMobUtils;
import com.pririvan.tkmob.message.RequestMessage;
import com.pririvan.tkmob.message.ResponseListener;
import com.pririvan.tkmob.vo.AdSourceVO;
import com.pririvan.tkmob.vo.ResponseVO;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * RewardAd manager
 */
public class RewardAd {
    private WeakReference<Activity> activityRef;
    private RewardedAdapter adapter;
    private boolean isShowing;
    /**
     * Stamped at every loadAd call, including early exits, and read by canShow to detect a load
     * that has run for over 15 s.
     */
    private long loadStartTime;

    private AdListener closeListener;
    private AdLoadListener loadListener;
    /**
     * Set from the fetch send result. It is cleared by the canceler, by a load success or failure,
     * and by each early exit in onFetchSourceResponse and loadAd.
     */
    private boolean loading;
    private List<AdSourceVO> adSourceList;
    private AdSourceVO currentAdSource;

    /**
     * Callback passed to every adapter. It updates loading and isShowing, reports events, and
     * notifies loadListener and closeListener.
     */
    private final RewardListener rewardListener = new RewardListener() {

        @Override
        public void onAdLoadSuccess(String source) {
            if (currentAdSource == null) {
                Logger.warn("TkRewardAd, onAdLoadSuccess AdSourceVO is null");
                return;
            }
            Logger.debug("TkRewardAd, onAdLoadSuccess source: " + source
                    + " mAdSourceVO source:" + currentAdSource.getAdSource());
            // A callback whose source name is not contained in the current source's name is
            // ignored, so results from a replaced adapter do not count.
            if (!currentAdSource.getAdSource().contains(source)) {
                return;
            }
            loading = false;
            if (adSourceList != null) {
                // Emptying the list stops the chain, so canShow will fetch anew rather than load
                // another source.
                adSourceList.clear();
            }
            if (loadListener != null) {
                loadListener.onAdLoadSuccess();
            }
            String placement = "reward";
            AdSourceVO adSource = new AdSourceVO();
            adSource.setAdSource(source);
            adSource.setPlacement(placement);
            AdReporter.reportAdLoadSuccess(AdFormat.REWARD, adSource);
        }

        @Override
        public void onAdLoadFail(String source, String error) {
            Logger.warn("TkRewardAd, onAdLoadFail: " + source + " : " + error);
            loading = false;
            // After a failure, loadAd polls the next source; when the list is empty it returns
            // with loading false.
            loadAd();
        }

        @Override
        public void onAdShowed(String source) {
            String placement = "reward";
            AdSourceVO adSource = new AdSourceVO();
            adSource.setAdSource(source);
            adSource.setPlacement(placement);
            isShowing = true;
            AdReporter.reportAdDisplay(AdFormat.REWARD, adSource);
        }

        @Override
        public void onAdClicked(String source) {
            Logger.debug("TkRewardAd, onAdClicked source: " + source);
            if (!(AdmobConfig.platformName.equalsIgnoreCase(source)
                    || FacebookAdHelper.platformName.equalsIgnoreCase(source))) {
                return;
            }

            String placement = "reward";
            AdSourceVO adSource = new AdSourceVO();
            adSource.setAdSource(source);
            adSource.setPlacement(placement);
            AdReporter.reportAdClick(AdFormat.REWARD, adSource);
        }

        // Reply handler for reportAdWatched. Only a "log/reportAdEvent" reply tells closeListener
        // that the reward was both earned and reported.
        private void onAdEvent(String action, ResponseVO vo) {
            if ("log/reportAdEvent".equals(action)) {
                if (closeListener != null) {
                    closeListener.onAdClose(true, true);
                }
            }
        }

        @Override
        public void onAdClosed(String source, boolean isReward) {
            Logger.debug("TkRewardAd, onAdClosed: " + source + " isReward: " + isReward);
            isShowing = false;

            String placement = "reward";
            AdSourceVO adSource = new AdSourceVO();
            adSource.setAdSource(source);
            adSource.setPlacement(placement);

            if (isReward) {
                // When reportAdWatched returns false, closeListener hears at once that the reward
                // was earned but not reported. Otherwise the answer arrives later through
                // onAdEvent.
                boolean request = AdReporter.reportAdWatched(AdFormat.REWARD, adSource, this::onAdEvent);
                if (!request && (closeListener != null)) {
                    closeListener.onAdClose(true, false);
                }
            } else {
                if (closeListener != null) {
                    closeListener.onAdClose(false, false);
                }
            }
        }
    };


    private static final class InstanceHolder {
        private static final RewardAd instance = new RewardAd();
    }

    public static RewardAd getInstance() {
        return InstanceHolder.instance;
    }

    private RewardAd() {
    }

    private void onFetchSourceResponse(
            Activity activity, String action, ResponseVO response) {
        if (!"ad/fetchInterstitialSource".equals(action)) {
            Logger.warn("TkRewardAd, action is not FetchSource");
            loading = false;
            return;
        }
        // A null parse result or an empty list after filtering ends the fetch with loading cleared
        // and no load attempt.
        adSourceList = TkMobUtils.jsonToList(response.getPayload(), AdSourceVO.class);
        if (adSourceList == null) {
            Logger.warn("TkRewardAd, AdSourceVO list is null");
            loading = false;
            return;
        }

        TkMobUtils.filterAdSources(adSourceList);
        TkMobUtils.disposeAdSource(adSourceList);
        if (adSourceList.size() == 0) {
            Logger.warn("TkRewardAd, AdSourceVO list is empty");
            loading = false;
            return;
        }
        Logger.debug("disposeAdSource==> reward new：" + adSourceList);

        // The activity is stored only after the list proves usable; loadAd later passes it to the
        // adapter.
        this.activityRef = new WeakReference<>(activity);

        StringBuilder sb = new StringBuilder();
        for (AdSourceVO adSource : adSourceList) {
            sb.append(adSource.getAdSource()).append("  ");
        }
        Logger.debug("TkRewardAd, request source list: " + sb.toString());

        loadAd();
    }

    private void loadAd() {
        loadStartTime = System.currentTimeMillis();
        if ((adSourceList == null) || (adSourceList.size() == 0)) {
            Logger.warn("TkRewardAd, loadAd mAdList is null");
            loading = false;
            return;
        }

        if ((activityRef == null) || (activityRef.get() == null)) {
            Logger.warn("TkRewardAd, loadAd mWeakContext is null");
            loading = false;
            adSourceList.clear();
            return;
        }

        // isShowing is reset for each new load because the previous ad is no longer on screen.
        isShowing = false;

        currentAdSource = TkMobUtils.pollAdSource(adSourceList);
        if (currentAdSource == null) {
            Logger.warn("TkRewardAd, AdSourceVO is null");
            return;
        }
        Logger.info("TkRewardAd, loadAd Ad Source: " + currentAdSource.getAdSource());

        Bundle adParams = AdSourceFactory.createAdParams(currentAdSource);
        // A source without params is skipped by recursing into the next one. A source without an
        // adapter instead stops the chain and leaves the rest of the list in place.
        if (adParams == null) {
            Logger.warn("TkRewardAd, adParams is null");
            loadAd();
            return;
        }

        adapter = AdSourceFactory.createRewardAd(currentAdSource);
        if (adapter == null) {
            Logger.warn("TkRewardAd, loadAd  adapter is null");
            loading = false;
            return;
        }

        Logger.debug("TkRewardAd, loadAd mAdList size is " + adSourceList.size());

        // Loading runs asynchronously; the outcome arrives through rewardListener, which decides
        // whether to continue down the list.
        adapter.load(activityRef.get(), rewardListener, adParams);
    }

    /**
     * Returns whether the adapter is ready, and restarts loading as a side effect when nothing is
     * ready.
     */
    public boolean canShow(Activity activity) {
        if (currentAdSource == null) {
            Logger.warn("TkRewardAd, mAdSourceVO  is null");
            // Skipped while a fetch is in flight, so repeated checks share one source list.
            fetchAdSource(activity);
            return false;
        }

        boolean isCouldShow = false;
        boolean isLoading = false;
        if (adapter != null) {
            isCouldShow = adapter.isReady();
            isLoading = adapter.isLoading();
        }
        Logger.debug("TkRewardAd,  isCouldShow: " + isCouldShow + " isLoading: " + isLoading);

        // Example: loading began at 10 000 ms, and the check runs at 30 000 ms with the adapter
        // not ready but still loading. The duration is 20 000 ms, which is over 15 000, so a
        // reload is attempted.
        long duration = System.currentTimeMillis() - loadStartTime;
        Logger.debug("TkRewardAd,  duration: " + duration);
        // Reload when nothing is ready and either no load is running or the last one took over 15 s
        if (((!isCouldShow && !isLoading)
                || (!isCouldShow && (duration > (15 * 1000))))) {
            // An adapter that reports isLoaded blocks the reload, and the method returns false.
            if (adapter != null && adapter.isLoaded()) {
                Logger.debug("TkRewardAd, ad isShowing not load ");
                return false;
            }

            // Remaining sources are tried first; a new fetch is sent only when none are left.
            if ((adSourceList != null) && (adSourceList.size() > 0)) {
                loadAd();
            } else {
                fetchAdSource(activity);
            }
        }
        return isCouldShow;
    }

    /**
     * The listener replaces any earlier one and is called by the next load success.
     */
    public boolean checkAdReady(Activity activity, AdLoadListener loadListener) {
        this.loadListener = loadListener;
        return canShow(activity);
    }

    /**
     * Releases the adapter and drops the activity, but keeps the source list and currentAdSource.
     */
    public void destroy(Activity activity) {
        if (adapter != null) {
            adapter.release();
        }
        if (activityRef != null) {
            activityRef.clear();
        }
        isShowing = false;
    }

    public boolean isShowing() {
        return isShowing;
    }

    public void onResume(Activity activity) { }

    public void onPause(Activity activity) { }

    public void fetchAdSource(Activity activity) {
        // At most one fetch in flight. loading takes the send result, so a failed send allows a
        // retry, and a fetch cancelled with its connection clears it.
        if (loading) {
            Logger.warn("TkRewardAd, sIsLoading true, return");
            return;
        }
        // A list that still holds sources goes straight to loadAd without a new request.
        if ((adSourceList != null) && (adSourceList.size() > 0)) {
            Logger.warn("TkRewardAd, ad list size:"+adSourceList.size()+", load()");
            loadAd();
            return;
        }
        ResponseListener sourceListener
                = (s, responseVO) -> onFetchSourceResponse(activity, s, responseVO);
        RequestMessage message = new RequestMessage.Builder()
                .action("ad/fetchInterstitialSource").param("placement", "reward")
                .param("clientTimeStamp", System.currentTimeMillis())
                .reply(true)
                .canceler(() -> loading = false)
                .responseListener(sourceListener)
                .build();
        loading = TkMobManager.getInstance().sendMessage(message);
    }

    /**
     * Fails without showing when no source has been chosen yet. Otherwise it stores the close
     * callback and shows the ad, then empties the list and fetches new sources for the next ad.
     */
    public boolean showAd(Activity activity, AdListener closeCallback) {
        if (currentAdSource == null) {
            Logger.warn("TkRewardAd, showAd AdSourceVO is null");
            return false;
        }

        closeListener = closeCallback;

        isShowing = false;
        boolean result = false;
        if (adapter != null) {
            // Without an adapter, result stays false, but the list is still emptied and a new
            // fetch is sent.
            result = adapter.show(activity);
        }
        if (adSourceList != null) {
            adSourceList.clear();
        }
        fetchAdSource(activity);
        Logger.debug("TkRewardAd, showAd isShowSuccess: " + result);
        return result;
    }
}
