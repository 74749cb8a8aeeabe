/*
 * Keeps a set of native bid adapters for the "bid_native" placement and shows the winning cached
 * ad in a container. requestAd releases the current adapters and sends an "ad/fetchSource"
 * message. Its reply, in onFetchResponse, builds one adapter per usable source and gives each the
 * context and bidCallback. isAppWallAdLoaded reports whether any adapter has a cached ad and may
 * start a new request. installBigNative sorts the cached AdViews, loads the first one's adapter
 * into the container and schedules a re-request 30 seconds later. The flags requesting, showing
 * and delayed are shared by these methods and decide when a new fetch may start.
 */
package com.pririvan.tkmob;

import AdListenerHolder.NativeAdCallback;

import adview.AdView;

import android.content.Context;
import android.widget.FrameLayout;

import com.pririvan.tkmob.core.AdFormat;
import com.pririvan.tkmob.core.AdReporter;
import com.pririvan.tkmob.core.AdSourceFactory;
import com.pririvan.tkmob.core.api.NativeAdapter;
import com.pririvan.tkmob.core.util.Logger;
import com.pririvan.tkmob.core.util.TkMobUtils;
import com.pririvan.tkmob.message.Canceler;
import com.pririvan.tkmob.message.RequestMessage;
import com.pririvan.tkmob.message.ResponseListener;
import com.pririvan.tkmob.vo.AdSourceVO;
import com.pririvan.tkmob.vo.ResponseVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BidNativeAd {
    /**
     * Time of the last sendMessage in requestAd, used to throttle repeat requests to one per 20
     * seconds while one is in flight.
     */
    private long lastRequestTime;
    private List<NativeAdapter> adapters = new ArrayList<>();
    private boolean requesting = false;
    private boolean ready = false;
    private boolean showing = false;
    private boolean delayed = false;

    public static BidNativeAd getInstance() {
        return BidNativeAd.Holder.instance;
    }

    /**
     * Returns false as soon as any adapter is not ready, and true when all are ready or there are
     * no adapters. For example, with two adapters of which one is not ready, it returns false.
     */
    private boolean isAdLoading() {
        if (adapters != null && adapters.size() > 0) {
            for (int i = 0; i < adapters.size(); i++) {
                if (!adapters.get(i).isReady()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * delayed is cleared before requesting, so isAppWallAdLoaded may trigger requests again after
     * this refresh.
     */
    private void onDelayEnd(Context context) {
        delayed = false;
        requestAd(context);
    }

    private void onFetchResponse(Context context, String action, ResponseVO response) {
        if (!"ad/fetchSource".equals(action)) {
            Logger.warn("TkBidNativeAd, action is not FetchSource");
            // requesting is cleared on every early exit, so the next requestAd is not held back by
            // the 20-second guard.
            requesting = false;
            return;
        }
        List<AdSourceVO> list = TkMobUtils.jsonToList(response.getPayload(), AdSourceVO.class);
        if (list == null || list.size() == 0) {
            Logger.warn("TkBidNativeAd, AdSourceVO list is null");
            requesting = false;
            return;
        }
        if (adapters == null) {
            adapters = new ArrayList<>();
        } else {
            adapters.clear();
        }
        TkMobUtils.filterAdSources(list);
        // Sources for which the factory returns null are dropped, so adapters can end up shorter
        // than the list.
        for (int i = 0; i < list.size(); i++) {
            NativeAdapter nativeAdapter = AdSourceFactory.createNativeBidAd(list.get(i));
            if (nativeAdapter != null) {
                adapters.add(nativeAdapter);
            }
        }
        Logger.warn("TkBidNativeAd, AdSourceVO mAdapters: " + adapters);
        for (int i = 0; i < adapters.size(); i++) {
            // requesting stays true here; it is cleared only when bidCallback reports a load
            // success or failure.
            adapters.get(i).setListener(context, bidCallback);
        }
    }

    /**
     * Both load outcomes clear requesting, so any single adapter's result lets requestAd run
     * again.
     */
    private NativeAdCallback bidCallback = new NativeAdCallback() {
        @Override
        public void onAdLoadFailed(String adSource, String errMessage) {
            AdSourceVO adSourceVO = new AdSourceVO();
            adSourceVO.setPlacement("bid_native");
            adSourceVO.setAdSource(adSource);
            AdReporter.reportAdLoadFailure(AdFormat.BID_NATIVE, adSourceVO, errMessage);
            requesting = false;
        }

        @Override
        public void onAdLoadSuccess(String adSource) {
            AdSourceVO adSourceVO = new AdSourceVO();
            adSourceVO.setPlacement("bid_native");
            adSourceVO.setAdSource(adSource);
            AdReporter.reportAdLoadSuccess(AdFormat.BID_NATIVE, adSourceVO);
            requesting = false;
        }

        @Override
        public void onAdShow(String adSource, String bidSource) {
            AdSourceVO adSourceVO = new AdSourceVO();
            adSourceVO.setPlacement("bid_native");
            // The display is reported under the ad source and the bid source joined by an
            // underscore, for example "a_b".
            adSourceVO.setAdSource(adSource + "_" + bidSource);
            AdReporter.reportAdDisplay(AdFormat.BID_NATIVE, adSourceVO);
        }
    };

    /**
     * Returns true at the first adapter holding a cached ad. Otherwise it starts requestAd only
     * when hasRequest is set, no refresh is delayed, nothing is showing and isAdLoading is false.
     * With no adapters at all, isAdLoading is true, so no request is made.
     */
    public boolean isAppWallAdLoaded(Context context, boolean hasRequest) {
        for (int i = 0; i < adapters.size(); i++) {
            if (adapters.get(i).hasCache()) {
                return true;
            }
        }
        Logger.debug("TkBidNativeAd, isAppWallAdLoaded, sIsDelayed: " + delayed + "sIsShow: " + showing + "isAdLoading: " + isAdLoading());
        if (!delayed && !showing && !isAdLoading() && hasRequest) {
            Logger.warn("TkBidNativeAd, isAppWallAdLoaded is not isAdLoading, requestAd ");
            requestAd(context);
        }
        return false;
    }


    public boolean installBigNative(Context context, FrameLayout nativeAdContainer) {
        if (nativeAdContainer == null) {
            Logger.warn("TkBidNativeAd, installBigNative container is null");
            return false;
        }
        try {
            nativeAdContainer.removeAllViews();
            // Reset before choosing, so a failed or empty attempt returns false.
            showing = false;
            List<AdView> nativeAppWallAdList = new ArrayList<>();
            for (int i = 0; i < adapters.size(); i++) {
                if (adapters.get(i).hasCache()) {
                    nativeAppWallAdList.add(adapters.get(i).createAdView());
                }
            }
            // The natural ordering of AdView decides the winner; only the first bid after
            // sorting is shown.
            Collections.sort(nativeAppWallAdList);
            if (nativeAppWallAdList.size() > 0) {
                AdView nativeAppWallAd = nativeAppWallAdList.get(0);
                for (int i = 0; i < adapters.size(); i++) {
                    NativeAdapter adapter = adapters.get(i);
                    // Every adapter whose placement id matches, ignoring case, loads into the
                    // container; showing keeps the result of the last match.
                    if (adapter.getPlacementId().equalsIgnoreCase(nativeAppWallAd.getPlacementId())) {
                        showing = adapter.loadInto(context, nativeAdContainer);
                    }
                }
            }
            // Only one refresh is queued at a time: delayed stays true until onDelayEnd runs 30000
            // ms later.
            if (showing && !delayed) {
                delayed = true;
                TkMobUtils.runDelayed(() -> {
                    onDelayEnd(context);
                }, 30000);
            }
            return showing;
        } catch (Exception e) {
            Logger.error("TkBidNativeAd, installBigNative app wall Exception" + e);
        }
        return false;
    }

    public void releaseAdapters() {
        for (int i = 0; i < adapters.size(); i++) {
            adapters.get(i).release();
        }
        adapters.clear();
        showing = false;
    }

    public void requestAd(Context context) {
        // A request is skipped only when both conditions hold. For example, 12 s after the last
        // request with no callback yet, it is skipped; at 25 s it goes ahead even if requesting is
        // still true.
        if ((System.currentTimeMillis() - lastRequestTime) < 20 * 1000 && requesting) {
            Logger.warn("TkBidNativeAd, requestAd is loading");
            return;
        }
        showing = false;
        releaseAdapters();
        ResponseListener responseListener = (action, response) -> {
            onFetchResponse(context, action, response);
        };
        // nothing to do on cancel
        Canceler canceler = () -> {

        };
        RequestMessage message = new RequestMessage.Builder()
                .action("ad/fetchSource")
                .param("placement", "bid_native")
                .param("clientTimeStamp", System.currentTimeMillis())
                .reply(true)
                .canceler(canceler)
                .responseListener(responseListener)
                .build();
        lastRequestTime = System.currentTimeMillis();
        // requesting takes the result of sendMessage, so a message that is not sent does not block
        // the next request.
        requesting = TkMobManager.getInstance().sendMessage(message);
    }

    private static final class Holder {
        private static final BidNativeAd instance = new BidNativeAd();
    }

    private BidNativeAd() {
    }
}
