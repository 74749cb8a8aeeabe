/*
 * Keeps one process-wide set of app wall ad adapters and draws their ads into LinearLayout
 * containers that callers pass in. requestAd sends an "ad/fetchSource" request through
 * TkMobManager. Its reply reaches onFetchSourceResponse, which rebuilds the shared adapters list
 * from the returned ad sources and hooks each adapter to a listener that reports load results to
 * AdReporter. The install methods walk the Mintegral and Appnext source names, match them against
 * adapter names and ask each matching adapter to bind, load, show or add its views. Readiness
 * checks can start a new request, and the static loaded flag tracks whether installAdapters has
 * run since the last reset.
 */
package com.pririvan.tkmob;

import AdListenerHolder.AdLoadCallback;

import android.content.Context;
import android.text.TextUtils;
import android.widget.LinearLayout;

import com.pririvan.tkmob.adsource.appnext.AppNextAppWallNativeAdapter;
import com.pririvan.tkmob.adsource.appnext.AppnextHelper;
import com.pririvan.tkmob.adsource.mintegral.MintegralAppWallAdapter;
import com.pririvan.tkmob.adsource.mintegral.MintegralHelper;
import com.pririvan.tkmob.core.AdFormat;
import com.pririvan.tkmob.core.AdReporter;
import com.pririvan.tkmob.core.AdSourceFactory;
import com.pririvan.tkmob.core.api.AppWallAdapter;
import com.pririvan.tkmob.core.util.Logger;
import com.pririvan.tkmob.core.util.NetworkHelper;
import com.pririvan.tkmob.core.util.TkMobUtils;
import com.pririvan.tkmob.message.Canceler;
import com.pririvan.tkmob.message.RequestMessage;
import com.pririvan.tkmob.message.ResponseListener;
import com.pririvan.tkmob.vo.AdSourceVO;
import com.pririvan.tkmob.vo.ResponseVO;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用墙原生广告，单例.
 */
public class AppWallNativeAd {

    /**
     * Upper bound on the entries that installVertical and installHorizontal pass on; a longer list
     * is cut to its first maxAdCount entries.
     */
    public static int maxAdCount = 10;
    public static int defaultAdCount = 6;
    /**
     * In this class it is set false by requestAd, by destroyAd and at the start of
     * installVertical, and true only when installAdapters gets a non-empty list and a non-null
     * adapters list. Being static, it is shared by every caller.
     */
    public static boolean loaded = false;

    /**
     * Null until the first fetch reply arrives, and again after destroyAd. Otherwise
     * onFetchSourceResponse rebuilds it in place and requestAd empties it, so while a request is
     * pending the install methods find no adapter to match.
     */
    private List<AppWallAdapter> adapters;

    /**
     * Private so that the only instance is the one built by SingletonHolder.
     */
    private AppWallNativeAd() {

    }

    /**
     * The JVM initializes the holder class on the first call here, which creates the instance once
     * and lazily without explicit locking.
     */
    public static AppWallNativeAd getInstance() {
        return SingletonHolder.instance;
    }

    private static final class SingletonHolder {
        private static final AppWallNativeAd instance = new AppWallNativeAd();

    }

    /**
     * 所有的Adapter是否均正在加载广告
     */
    private boolean areAllAdaptersLoading() {

        // An absent or empty list counts as not all enabled.
        if (adapters == null || adapters.size() <= 0) {
            return false;
        }

        // Returns false at the first adapter whose isEnabled is false, so a true result needs
        // every adapter to report enabled.
        for (int i = 0; i < adapters.size(); i++) {
            if (!adapters.get(i).isEnabled()) {
                return false;
            }
        }

        return true;
    }

    /**
     * 广告源加载结果的上报回调
     */
    private final AdLoadCallback adSourceListener = new AdLoadCallback() {

        // Each callback builds a fresh AdSourceVO tagged with the same "app_wall_native" placement
        // that requestAd sends, so the reports pair with the request.
        @Override
        public void onAdLoadSuccess(String sourceName) {
            AdSourceVO adSourceVO = new AdSourceVO();
            adSourceVO.setPlacement("app_wall_native");
            adSourceVO.setAdSource(sourceName);
            AdReporter.reportAdLoadSuccess(AdFormat.APP_WALL_NATIVE, adSourceVO);
        }

        @Override
        public void onAdLoadFailure(String sourceName, String reason) {
            AdSourceVO adSourceVO = new AdSourceVO();
            adSourceVO.setPlacement("app_wall_native");
            adSourceVO.setAdSource(sourceName);
            AdReporter.reportAdLoadFailure(AdFormat.APP_WALL_NATIVE, adSourceVO, reason);
        }
    };

    /**
     * 合并Mintegral, Appnext 主题
     */
    private List<String> mergeAdSourceList() {

        // The Mintegral and Appnext lists start empty, so an adapter type that is absent simply
        // contributes nothing.
        List<String> disposeList = new ArrayList<>();
        List<String> mMintegral = new ArrayList<>();
        List<String> mAppnext = new ArrayList<>();

        // If the list holds several adapters of one type, the getImageUrls result of the last one
        // is kept.
        for (int i = 0; i < adapters.size(); i++) {
            AppWallAdapter appWallAdapter = adapters.get(i);
            if (appWallAdapter instanceof MintegralAppWallAdapter) {
                mMintegral = appWallAdapter.getImageUrls();
            } else if (appWallAdapter instanceof AppNextAppWallNativeAdapter) {
                mAppnext = appWallAdapter.getImageUrls();
            }
        }

        // When both lists have entries they are interleaved one from each, Mintegral first. For
        // example, Mintegral [a, b, c] and Appnext [x] give [a, x, b, c]. If only one list has
        // entries it is copied whole, and if neither has any the result stays empty.
        if ((mAppnext != null && mAppnext.size() > 0) || (mMintegral != null && mMintegral.size() > 0)) {
            if (mMintegral != null && mMintegral.size() > 0) {
                if (mAppnext != null && mAppnext.size() > 0) {
                    int maxLength = Math.max(mMintegral.size(), mAppnext.size());

                    for (int i = 0; i < maxLength; i++) {
                        if (i < mMintegral.size()) {
                            disposeList.add(mMintegral.get(i));
                        }

                        if (i < mAppnext.size()) {
                            disposeList.add(mAppnext.get(i));
                        }
                    }
                } else {
                    disposeList.addAll(mMintegral);
                }
            } else {
                disposeList.addAll(mAppnext);
            }
        }

        return disposeList;
    }

    /**
     * 安装多个组件
     */
    private boolean installAdapters(List<String> disposeList, Context context, LinearLayout container) {
        // Empty input returns false without touching the loaded flag.
        if (disposeList == null || disposeList.size() <= 0) {
            return false;
        }

        if (adapters == null) {
            return false;
        }

        // Each entry is compared with every adapter's getName. An entry that matches no adapter is
        // skipped, and an entry that repeats in the list refreshes its adapter again.
        for (int i = 0; i < disposeList.size(); i++) {
            String networkName = disposeList.get(i);
            for (int j = 0; j < adapters.size(); j++) {

                AppWallAdapter adapter = adapters.get(j);
                if (TextUtils.equals(adapter.getName(), networkName)) {
                    adapter.refreshAd(context, container);
                }
            }
        }

        // Set after the loop however many entries matched an adapter.
        loaded = true;
        return true;
    }

    /**
     * Runs as the reply handler that requestAd registers, using the context that requestAd was
     * given.
     */
    private void onFetchSourceResponse(Context context, String action, final ResponseVO responseVO) {
        final String ACTION_FETCH_SOURCE = "ad/fetchSource";
        // Replies to any other action are logged and ignored.
        if (!ACTION_FETCH_SOURCE.equals(action)) {
            Logger.warn("TkAppWallNativeAd, action is not FetchSource");
            return;
        }

        List<AdSourceVO> adSourceVOs = TkMobUtils.jsonToList(responseVO.getPayload(), AdSourceVO.class);
        // An empty or unparsed payload returns early and leaves adapters unchanged.
        if (adSourceVOs == null || adSourceVOs.size() == 0) {
            Logger.warn("TkAppWallNativeAd, AdSourceVO list is null");
            return;
        }

        // Filtering happens before any adapter is built, so a removed source never gets an
        // adapter.
        TkMobUtils.filterAdSources(adSourceVOs);

        // Clearing instead of replacing keeps the same list object when one already exists.
        if (adapters == null) {
            adapters = new ArrayList<>();
        } else {
            adapters.clear();
        }

        for (int i = 0; i < adSourceVOs.size(); i++) {

            AdSourceVO vo = adSourceVOs.get(i);
            // The factory may return null for a source; such sources are skipped, so adapters can
            // end up shorter than adSourceVOs.
            AppWallAdapter appWallAdapter = AdSourceFactory.createNativeAd(vo);
            if (appWallAdapter != null) {
                adapters.add(appWallAdapter);
            }
        }

        Logger.warn("TkAppWallNativeAd, AdSourceVO mAdapters: " + adapters);

        // Listeners are attached only after the whole list is built.
        for (int i = 0; i < adapters.size(); i++) {
            adapters.get(i).setListener(context, adSourceListener);
        }
    }

    /**
     * A null container or an absent adapters list returns false before any work is done.
     */
    public boolean installNativeAd(Context context, String adFormat, LinearLayout container) {
        if (container == null) {
            Logger.warn("TkAppWallNativeAd, installVertical container is null");
            return false;
        }

        if (adapters == null) {
            return false;
        }

        try {
            List<String> disposeList = new ArrayList<>();

            // An empty adFormat means both networks, Mintegral first and then Appnext; otherwise
            // only adapters whose name equals adFormat are bound.
            if (TextUtils.isEmpty(adFormat)) {
                disposeList.add(MintegralHelper.sourceName);
                disposeList.add(AppnextHelper.NETWORK_NAME);
            } else {
                disposeList.add(adFormat);
            }

            for (int i = 0; i < disposeList.size(); i++) {

                String networkName = disposeList.get(i);

                for (int j = 0; j < adapters.size(); j++) {

                    if (TextUtils.equals(networkName, adapters.get(j).getName())) {

                        adapters.get(j).bindView(context, container);

                    }
                }
            }
            // True once the loops finish, even if no adapter name matched and nothing was bound.
            return true;

        } catch (Exception e) {
            // Any exception thrown by an adapter is logged and turned into false.
            Logger.error("TkAppWallNativeAd,install app wall Exception" + e);
            return false;
        }
    }

    /**
     * 横向的游戏墙
     */
    public boolean installHorizontal(Context context, LinearLayout container) {
        if (container == null) {
            Logger.warn("TkAppWallNativeAd, installHorizontal container is null");
            return false;
        }

        // Existing views are removed before any adapter loads into the container.
        container.removeAllViews();

        try {
            List<String> disposeList = new ArrayList<>();
            disposeList.add(MintegralHelper.sourceName);
            disposeList.add(AppnextHelper.NETWORK_NAME);

            // With two fixed names, this trims the list only when maxAdCount is below 2.
            if (disposeList.size() > maxAdCount) {
                disposeList = disposeList.subList(0, maxAdCount);
            }

            for (int i = 0; i < disposeList.size(); i++) {

                String networkName = disposeList.get(i);

                for (int j = 0; j < adapters.size(); j++) {

                    AppWallAdapter adapter = adapters.get(j);
                    if (TextUtils.equals(networkName, adapter.getName())) {
                        // Every adapter whose name matches gets loadAd, and the method returns
                        // true whenever no exception escapes.
                        adapter.loadAd(context, container);
                    }
                }
            }

            return true;

        } catch (Exception e) {
            Logger.error("TkAppWallNativeAd, installHorizontal app wall Exception" + e);
            return false;
        }
    }

    /**
     * Fills the container with up to adCount ads, Mintegral first, and returns true when the
     * counts reported by the adapters add up to more than zero.
     */
    public boolean installBigNative(Context context, LinearLayout container, int adCount) {
        if (container == null) {
            Logger.warn("TkAppWallNativeAd, installBigNative container is null");
            return false;
        }

        container.removeAllViews();
        try {

            // For adCount above 1, the first Mintegral adapter is shown with gone set to true
            // before counting, and the first Appnext adapter is shown the same way after counting.
            if (adCount > 1) {
                installAdapterByPlacement(context, MintegralHelper.sourceName, true, container);
            }

            int count = 0;
            // If there are several Mintegral adapters, count keeps the value returned by the last
            // one.
            for (int i = 0; i < adapters.size(); i++) {
                AppWallAdapter adapter = adapters.get(i);
                if (adapter instanceof MintegralAppWallAdapter) {
                    count = adapter.getAdCount(context, container, adCount);
                }
            }

            Logger.warn("TkAppWallNativeAd, installBigNative count11: " + count);

            // Appnext only fills what Mintegral left short. For example, with adCount 6 and
            // Mintegral returning 4, Appnext is asked for 2. After this, count holds the sum of
            // both return values.
            if (count < adCount) {
                for (int i = 0; i < adapters.size(); i++) {
                    AppWallAdapter adapter = adapters.get(i);
                    if (adapter instanceof AppNextAppWallNativeAdapter) {
                        count += adapter.getAdCount(context, container, adCount - count);
                    }
                }
            }

            Logger.warn("TkAppWallNativeAd, installBigNative count22: " + count);

            if (adCount > 1) {
                installAdapterByPlacement(context, AppnextHelper.NETWORK_NAME, true, container);
            }

            // Exceptions are logged and give false.
            return count > 0;

        } catch (Exception e) {
            Logger.error("TkAppWallNativeAd, installBigNative app wall Exception" + e);
            return false;
        }
    }

    /**
     * Only the first adapter whose name matches gets showAd. The caller must make sure adapters is
     * non-null, because it is read here without a check.
     */
    public void installAdapterByPlacement(Context context, String adFormat, boolean gone, LinearLayout container) {

        for (int i = 0; i < adapters.size(); i++) {
            if (TextUtils.equals(adFormat, adapters.get(i).getName())) {
                adapters.get(i).showAd(context, gone, container);
                break;
            }
        }
    }

    public boolean installSearchGameAppWall(Context context, LinearLayout container) {
        if (container == null) {
            Logger.warn("TkAppWallNativeAd, installSearchGameAppWalNoString container is null");
            return false;
        }

        if (adapters == null) {
            return false;
        }

        // Passing false means this check never starts a new request. If no Mintegral or Appnext
        // adapter is ready, the container is left as it was.
        if (!isAppWallLoaded(context, false)) {
            // 应用墙广告没有加载
            return false;
        }

        container.removeAllViews();
        try {
            List<String> disposeList = new ArrayList<>();
            disposeList.add(MintegralHelper.sourceName);
            disposeList.add(AppnextHelper.NETWORK_NAME);

            // Becomes true when any matching adapter's addAdView returns true, so success from one
            // network is enough.
            boolean addSuccess = false;
            for (int i = 0; i < disposeList.size(); i++) {

                String networkName = disposeList.get(i);

                for (int j = 0; j < adapters.size(); j++) {

                    if (TextUtils.equals(networkName, adapters.get(j).getName())) {
                        if (adapters.get(j).addAdView(context, container)) {
                            addSuccess = true;
                        }
                    }
                }
            }

            return addSuccess;

        } catch (Exception e) {
            Logger.error("TkAppWallNativeAd,installSearchGameAppWalNoString app wall Exception" + e);
            return false;
        }
    }

    /**
     * Unlike installSearchGameAppWall, this skips the readiness check and lets each matching
     * adapter load for the given placement.
     */
    public boolean installSearchGameAppWallWithString(Context context, String placement, LinearLayout container) {
        if (container == null) {
            Logger.warn("TkAppWallNativeAd, installSearchGameAppWalWithString container is null");
            return false;
        }

        if (adapters == null) {
            return false;
        }

        container.removeAllViews();
        try {
            List<String> disposeList = new ArrayList<>();
            disposeList.add(MintegralHelper.sourceName);
            disposeList.add(AppnextHelper.NETWORK_NAME);

            boolean addSuccess = false;
            for (int i = 0; i < disposeList.size(); i++) {

                String networkName = disposeList.get(i);

                for (int j = 0; j < adapters.size(); j++) {

                    if (TextUtils.equals(networkName, adapters.get(j).getName())) {
                        if (adapters.get(j).loadAdForPlacement(context, placement, container)) {
                            addSuccess = true;
                        }
                    }
                }
            }
            return addSuccess;

        } catch (Exception e) {
            Logger.error("TkAppWallNativeAd,installSearchGameAppWalWithString app wall Exception" + e);
            return false;
        }
    }

    /**
     * Returns true at the first Mintegral or Appnext adapter that is ready; adapters of other
     * types never count.
     */
    public boolean isAppWallLoaded(Context context, boolean runRequest) {

        if (adapters != null && adapters.size() > 0) {

            for (int i = 0; i < adapters.size(); i++) {
                AppWallAdapter adapter = adapters.get(i);
                if (adapter instanceof MintegralAppWallAdapter || adapter instanceof AppNextAppWallNativeAdapter) {
                    if (adapters.get(i).isReady()) {
                        return true;
                    }
                }
            }

            // With runRequest true, a new request starts only if some adapter is not enabled,
            // while an absent or empty list requests directly. This cannot loop, because requestAd
            // calls back here with runRequest false.
            if (!areAllAdaptersLoading() && runRequest) {
                Logger.warn("TkAppWallNativeAd, isAppWallAdLoaded is not isAdLoading, requestAd ");
                requestAd(context);
            }

            return false;

        } else {

            if (runRequest) {
                requestAd(context);
            }

            return false;
        }
    }

    /**
     * Uses the same readiness test as isAppWallLoaded but never starts a request.
     */
    public boolean isBigNativeAdLoaded() {

        if (adapters != null && adapters.size() > 0) {

            for (int i = 0; i < adapters.size(); i++) {
                AppWallAdapter adapter = adapters.get(i);
                if (adapter instanceof AppNextAppWallNativeAdapter || adapter instanceof MintegralAppWallAdapter) {
                    if (adapters.get(i).isReady()) {
                        return true;
                    }
                }
            }

            return false;

        } else {

            Logger.warn("TkAppWallNativeAd, isBigNativeAdLoaded mAdapters is null");

            return false;
        }
    }

    /**
     * 只有Mintegral提供横向的应用墙
     */
    public boolean isGameAppWallHorizontalAdLoaded(Context context, boolean runRequest) {
        if (adapters != null && adapters.size() > 0) {

            for (int i = 0; i < adapters.size(); i++) {
                AppWallAdapter adapter = adapters.get(i);
                if (adapter instanceof MintegralAppWallAdapter) {
                    // Needs the Mintegral adapter to be ready and to hold more than 5 image URLs,
                    // that is, at least 6.
                    if (adapter.isReady() && adapter.getImageUrls().size() > 5) {
                        return true;
                    }
                }
            }

            if (!areAllAdaptersLoading() && runRequest) {
                Logger.warn("TkAppWallNativeAd, isGameAppWallHorizontalAdLoaded is not isAdLoading, requestAd ");
                requestAd(context);
            }

            return false;

        } else {

            if (runRequest) {
                requestAd(context);
            }

            return false;
        }
    }

    /**
     * Returns early if any Mintegral or Appnext adapter is already ready; otherwise it empties
     * adapters and resets loaded before sending.
     */
    public void requestAd(Context context) {

        if (isAppWallLoaded(context, false)) {
            Logger.warn("TkAppWallNativeAd is already Loaded");
            return;
        }

        if (adapters != null) {
            adapters.clear();
        }

        loaded =  false;

        ResponseListener responseListener = (action, responseVO) -> onFetchSourceResponse(context, action, responseVO);

        // The canceler does nothing, so cancelling the request has no local effect.
        Canceler canceler = () -> {
        };

        // reply(true) asks for a reply, which arrives through responseListener; clientTimeStamp
        // carries the send time in milliseconds.
        RequestMessage request = new RequestMessage.Builder().action("ad/fetchSource").param(
                "placement", "app_wall_native")
                .param("clientTimeStamp", System.currentTimeMillis()).reply(true)
                .canceler(canceler).responseListener(responseListener).build();

        TkMobManager.getInstance().sendMessage(request);
    }

    /**
     * 仅在Wifi下销毁所有adapter并重新请求广告
     */
    public void destroyAd(Context context) {

        // loaded is reset even when the call returns early off Wi-Fi, and in that case the
        // adapters are kept.
        loaded = false;

        if (!NetworkHelper.isWifiConnected()) {
            Logger.debug("TkAppWallNativeAd, destroyAd is not  Wifi, return");
            return;
        }

        if (adapters != null) {
            for (int i = 0; i < adapters.size(); i++) {
                adapters.get(i).release();
            }
        }

        // Dropping the list makes the isAppWallLoaded check inside requestAd return false, so on
        // Wi-Fi a fresh request is always sent.
        adapters = null;
        requestAd(context);
    }

    /**
     * 显示竖向的应用广告墙,目前有的的adapter
     */
    public boolean installVertical(Context context, LinearLayout container) {
        if (container == null) {
            Logger.warn("TkAppWallNativeAd, installVertical container is null");
            return false;
        }

        // Reset first, so that an empty merge or an exception leaves loaded false.
        loaded = false;

        container.removeAllViews();

        try {
            // installAdapters then matches the merged entries against adapter names.
            List<String> disposeList = mergeAdSourceList();
            Logger.debug("TkAppWallNativeAd， disposeList" + disposeList);

            if (disposeList.size() > maxAdCount) {
                disposeList = disposeList.subList(0, maxAdCount);
            }

            return installAdapters(disposeList, context, container);

        } catch (Exception e) {
            Logger.error("TkAppWallNativeAd,install app wall Exception" + e);
            return false;
        }
    }

    /**
     * 获取Mintegral适配器的列表
     */
    public List<String> getMintegralUnitIds(Context context) {

        // Passing true may start a request when nothing is ready, and null is returned until some
        // adapter is ready.
        if (!isAppWallLoaded(context, true)) {
            return null;
        }

        for (int i = 0; i < adapters.size(); i++) {
            AppWallAdapter adapter = adapters.get(i);
            if (adapter instanceof MintegralAppWallAdapter) {
                // Returns getTitles of the first Mintegral adapter; the result is null if every
                // ready adapter is an Appnext one.
                return adapter.getTitles();
            }
        }

        return null;
    }

}
