/*
 * Shows the game home screen: a pull-to-refresh list built from one server response, mixing game
 * category rows, rotating game banners and ad slots, under a carousel header. onCreateView sets up
 * the list and starts a refresh. Each refresh runs fetchData, which stores the parsed GameVO and
 * hands it to setData to rebuild mData and the header. addTitleCenterView, called from
 * onActivityCreated, puts a search box, a history button and an offer-wall button into the
 * MainActivity title bar, then calls setData again. The offer-wall button races a 15-second timer
 * against mListener, and the two share sIsResult and mDisposable to decide which one ends the
 * progress dialog.
 */
package com.pririvan.totalk.ui.game;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pririvan.tkmob.AppWallNativeAd;
import com.pririvan.tkmob.BidNativeAd;
import com.pririvan.tkmob.adsource.applovin.ApplovinNative;
import com.pririvan.tkmob.adsource.tapjoy.TapjoyOfferWall;
import com.pririvan.tkmob.core.util.TkMobUtils;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ad.LauncherNativeAdManager;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.ObjectHttpCallback;
import com.pririvan.totalk.ui.base.BaseFragment;
import com.pririvan.totalk.ui.main.MainActivity;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.view.swiperecyclerview.SwipeRecyclerView;
import com.pririvan.totalk.view.swiperecyclerview.WrapContentLinearLayoutManager;
import com.pririvan.totalk.view.swiperecyclerview.footerView.SimpleFooterView;
import com.pririvan.totalk.vo.GameBannerVO;
import com.pririvan.totalk.vo.GameCategoriesVO;
import com.pririvan.totalk.vo.GameVO;
import com.pririvan.totalk.vo.MultiItemGameEntity;
import com.safedk.android.utils.Logger;
import com.youth.banner.Banner;
import com.youth.banner.indicator.CircleIndicator;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class MainGameFragment extends BaseFragment {
    public static final String TAG = "MainGameFragment";
    private SwipeRecyclerView mRecyclerView;
    private GameMultiAdapter mAdapter;
    private List<MultiItemGameEntity> mData;
    private View mTitleCenterView;
    /**
     * Set true by mListener once the offer wall reports back, so the 15-second timer knows a
     * result already arrived; cleared on each button press.
     */
    private boolean sIsResult = false;
    private boolean sIsTaojoyShow = true;
    private boolean sIsFirstLoadAd = true;
    /**
     * Handle to the current offer-wall timeout timer, taken in onSubscribe and disposed by
     * whichever of the timer or mListener finishes first.
     */
    private Disposable mDisposable;
    /**
     * Carousel in the list header; replaced on every setData, started and stopped with onResume
     * and onPause, and rebound by mLaunchADChangeReceiver.
     */
    private Banner mHeaderBanner;


    /**
     * Makes as many random picks as there are stored categories and returns the first pick holding
     * at least four games. It returns null when nothing has been stored yet, when the list is
     * empty, or when no pick qualifies, so callers must handle null.
     */
    public static GameCategoriesVO getWebExitData() {
        if (mWebExitData == null || mWebExitData.isEmpty()) {
            return null;
        }

        for (int i = 0; i < mWebExitData.size(); i++) {
            int pos = TkMobUtils.randomInt(0, mWebExitData.size() - 1);
            GameCategoriesVO gameCategoriesVO = mWebExitData.get(pos);
            if (gameCategoriesVO.getList() != null && gameCategoriesVO.getList().size() >= 4) {
                return gameCategoriesVO;
            }
        }
        return null;
    }

    /**
     * Static, so it outlives this fragment and is shared by every instance; setData fills it, and
     * it stays null until a response with categories has been applied.
     */
    private static List<GameCategoriesVO> mWebExitData;

    private void fetchData() {
        // The request parameters go in a TreeMap, so they are kept in key order when handed to
        // setSecurityParams.
        TreeMap<String, Object> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());

        ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getThirdPartyIndexUrl())
                .setSecurityParams(params)
                .enqueue(new ObjectHttpCallback<GameVO>(GameVO.class) {
                    @Override
                    public void onFailure2(ApiResultException ex) {
                        mRecyclerView.onError(ex.getMessage());
                        mRecyclerView.complete();
                    }

                    @Override
                    public void onRequestEnd() {
                        // onRequestEnd runs after either outcome; the empty layout is shown only
                        // when no earlier load left rows in mData.
                        if (mData == null || mData.size() <= 0) {
                            mAdapter.setEmptyView(R.layout.layout_game_empty);
                        }
                    }

                    @Override
                    public void onBodyParsed(GameVO gameVO) {
                        mRecyclerView.complete();
                        // A response missing banners or categories counts as nothing more to show;
                        // mGameVO and the current rows are left as they were.
                        if (gameVO == null
                                || gameVO.getBanners() == null
                                || gameVO.getBanners().size() == 0
                                || gameVO.getCategories() == null
                                || gameVO.getCategories().size() == 0) {
                            mRecyclerView.onNoMore();
                            return;
                        }
                        // Kept in a field because addTitleCenterView also rebuilds from it.
                        mGameVO = gameVO;
                        setData();
                    }
                });
    }

    private GameVO mGameVO;

    /**
     * Rebuilds the whole list from mGameVO: it clears mData, works out which ad slots are ready
     * now, interleaves category rows with a banner-type row every skip loop steps, and finally
     * replaces the header carousel. Ad positions come from the server lists as indexes. The bid
     * position is matched against the loop index i, while the big-banner and app-wall positions
     * are matched against mData.size(), the index the next row will take.
     */
    private void setData() {
        if (mGameVO == null) {
            return;
        }
        // skip must be non-zero whenever there are two or more loop steps, since i % skip is taken
        // for each i above zero.
        int skip = mGameVO.getSkip();
        List<GameCategoriesVO> categories = mGameVO.getCategories();
        mWebExitData = mGameVO.getCategories();
        List<GameBannerVO> banners = mGameVO.getBanners();
        List<Integer> gameAppWallAds = mGameVO.getCategoryAds();
        List<Integer> gameBanners = mGameVO.getBannerAds();

        mData.clear();
        List<Integer> appWallAdList = new ArrayList<>();
        List<Integer> gameBigBannerAds = new ArrayList<>();

        int size = categories.size();
        // position of the bid ad, only set when the bid ad is already loaded
        Integer bidAdPosition = null;
        // The first entry of the banner ad list is the bid ad position, used only if that ad is
        // already loaded; otherwise a load is requested for later. The remaining entries are big
        // native ad positions, used only when such an ad is loaded. With [3, 7, 11], the bid ad
        // sits at step 3 and big ads at list indexes 7 and 11.
        if (gameBanners.size() > 0) {
            boolean isLoaded = ApplovinNative.getInstance().isLoaded();
            if (!isLoaded) {
                BidNativeAd.getInstance().isAppWallAdLoaded(mContext, true);
            }
            AppLog.debug(TAG + ". bid isBidAdLoaded: " + isLoaded);
            if (isLoaded) {
                bidAdPosition = gameBanners.get(0);
            }
            if (AppWallNativeAd.getInstance().isBigNativeAdLoaded()) {
                AppLog.debug(TAG + ".  GameBigNativeAdLoaded");
                gameBigBannerAds.addAll(gameBanners.subList(1, gameBanners.size()));
            }
        }

        // App-wall slots take a loop step of their own, so size grows by their count and every
        // category stays reachable. Example with skip 3, five categories, two banners and app-wall
        // position 1: the rows become category 0, app-wall ad, category 1, banner 0, category 2,
        // category 3, category 4.
        if (gameAppWallAds.size() > 0) {
            boolean isLoaded = AppWallNativeAd.getInstance().isGameAppWallHorizontalAdLoaded(mContext, true);
            if (isLoaded) {
                appWallAdList.addAll(gameAppWallAds);
                size += appWallAdList.size();
            }
        }

        for (int banner = 0, full = 0, i = 0; i < size; i++) {
            MultiItemGameEntity multiItemEntity = null;
            // With skip 3, steps 3, 6, 9 and so on first add one banner-type row, chosen in this
            // order: bid ad, then big banner ad, otherwise the next game banner.
            if (i > 0 && i % skip == 0) {
                if (bidAdPosition != null && bidAdPosition.equals(i)) {
                    AppLog.debug(TAG + ". bid ad ==: " + mData.size());
                    multiItemEntity = new MultiItemGameEntity(MultiItemGameEntity.TYPE_BID_BANNER_AD);
                } else if (gameBigBannerAds.size() > 0 && contains(gameBigBannerAds, mData.size())) {
                    AppLog.debug(TAG + ". banner ad ==: ");
                    // 大gameBigBannerAds.size()广告集合，需要判断data.size()是否在该
                    // banner 集合中，是则添加大广告
                    multiItemEntity = new MultiItemGameEntity(MultiItemGameEntity.TYPE_BANNER_AD);
                } else {
                    AppLog.debug(TAG + ". banner ==: ");
                    // banner
                    multiItemEntity = new MultiItemGameEntity(MultiItemGameEntity.TYPE_BANNER);
                    // Game banners wrap back to the start once all have been shown, so fewer
                    // banners than slots still fill every slot. banners is non-empty here because
                    // fetchData rejects an empty list.
                    if (banner >= banners.size()) {
                        banner = 0;
                    }
                    multiItemEntity.setmGameBannerVO(banners.get(banner));
                    banner++;
                }
                mData.add(multiItemEntity);
            }

            // The row after the optional banner is an app-wall ad if its index is listed, else the
            // next category; once categories run out, the step adds nothing.
            if (appWallAdList.size() > 0 && contains(appWallAdList, mData.size())) {
                // app wall ad.
                multiItemEntity = new MultiItemGameEntity(MultiItemGameEntity.TYPE_CATEGORIES_AD);
            } else if (full < categories.size()) {
                // 一组游戏Item
                multiItemEntity = new MultiItemGameEntity(MultiItemGameEntity.TYPE_CATEGORIES);
                multiItemEntity.setmGameCategoriesVO(categories.get(full));
                full++;
            } else {
                multiItemEntity = null;
            }
            if (multiItemEntity != null) {
                mData.add(multiItemEntity);
            }
        }
        mAdapter.setList(mData);
        // The footer is added once and kept across refreshes; it always shows the no-more state,
        // since load-more is disabled in onCreateView.
        if (!mAdapter.hasFooterLayout()) {
            SimpleFooterView footerView = new SimpleFooterView(mContext);
            footerView.onNoMore();
            mAdapter.addFooterView(footerView);
        }

        // Any previous header is dropped first, so repeated calls do not stack headers.
        if (mAdapter.hasHeaderLayout()) {
            mAdapter.removeAllHeaderView();
        }
        View headerView = View.inflate(mContext, R.layout.game_fragment_header_banner_view, null);
        mHeaderBanner = headerView.findViewById(R.id.banner);
        mHeaderBanner.setIndicator(new CircleIndicator(mContext));
        // The carousel advances every 4000 ms.
        mHeaderBanner.setLoopTime(4000);
        mHeaderBanner.setBannerGalleryEffect(18, 10);
        mAdapter.addHeaderView(headerView);

        List<MultiItemGameEntity> headerBanners = new ArrayList<>();
        MultiItemGameEntity addBanner = null;
        // Whether the header ad is shown is fixed here; an ad that loads later only rebinds
        // existing items through mLaunchADChangeReceiver.
        if(LauncherNativeAdManager.getInstance().isGameBannerLoaded()){
            addBanner = new MultiItemGameEntity(MultiItemGameEntity.TYPE_HEADER_BANNER_AD);
        }
        List<GameBannerVO> headerBannerVO = mGameVO.getRollScreens();
        if (headerBannerVO != null) {
            // At most six roll screens are used, and the ad replaces the third one rather than
            // being inserted. With five roll screens the carousel shows screens 0, 1, the ad, 3
            // and 4; with fewer than three the ad never appears.
            int count = Math.min(6, headerBannerVO.size());
            for (int i = 0; i < count; i++) {
                if(i == 2 && addBanner != null){
                    headerBanners.add(addBanner);
                }else{
                    MultiItemGameEntity headerBanner = new MultiItemGameEntity(MultiItemGameEntity.TYPE_HEADER_BANNER_GAME);
                    headerBanner.setmGameBannerVO(headerBannerVO.get(i));
                    headerBanners.add(headerBanner);
                }
            }
        }
        // With no items the header is removed, so no empty carousel is left above the list.
        if (headerBanners.size() > 0) {
            HeaderAdapter headerAdapter = new HeaderAdapter(mContext, headerBanners);
            mHeaderBanner.setAdapter(headerAdapter);
        } else {
            mAdapter.removeAllHeaderView();
        }

    }

    /**
     * Needs mContext to be a MainActivity because of the casts; does nothing before
     * onActivityCreated has inflated mTitleCenterView.
     */
    public void addTitleCenterView() {
        if (mContext != null && mTitleCenterView != null) {
            ((MainActivity) mContext).addTitleCenterLayout(mTitleCenterView);
            ((MainActivity) mContext).setTitleEndImg(R.drawable.vector_game_history)
                    .setOnClickListener(view -> {
                        Intent intent = new Intent(mContext, GameMoreListActivity.class);
                        intent.putExtra("tag", getString(R.string.game_history));
                        startFragmentActivity(MainGameFragment.this, intent);
                    });
            ((MainActivity) mContext).setTitleEndImg2(R.drawable.title_appwall)
                    .setOnClickListener(view -> {
                        // Each press clears sIsResult and starts a 15-second timer; if mListener
                        // has not answered by then, the progress dialog is closed and a timeout
                        // toast shown.
                        sIsResult = false;
                        Observable.timer(15, TimeUnit.SECONDS)
                                .subscribeOn(Schedulers.computation())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Observer<Long>() {
                                    @Override
                                    public void onComplete() {
                                        // mListener already answered, so nothing is left to do.
                                        if (sIsResult) {
                                            return;
                                        }
                                        dismissProgress();
                                        if (mDisposable != null && !mDisposable.isDisposed()) {
                                            mDisposable.dispose();
                                        }
                                        ToastUtils.showResId(R.string.net_timeout);
                                    }

                                    @Override
                                    public void onSubscribe(@NonNull Disposable d) {
                                        mDisposable = d;
                                    }

                                    @Override
                                    public void onNext(@NonNull Long aLong) {

                                    }

                                    @Override
                                    public void onError(@NonNull Throwable e) {

                                    }
                                });
                        String accountId = AppConfig.getInstance().getAccountId();
                        showProgress();
                        AppUtils.logAccountEvent("start_tapjoy");
                        // The connect result arrives through mListener, which ends the progress
                        // dialog and cancels the timer.
                        TapjoyOfferWall.getInstance().connect((Activity) mContext, accountId, mListener);
                    });
            // Rebuilds the list from any response already fetched; setData returns at once if none
            // has arrived.
            setData();
        }
    }

    /**
     * Compares with equals, so boxed values outside the small Integer cache still match; a null
     * list or null value gives false.
     */
    boolean contains(List<Integer> rightData, Integer data) {
        if (rightData != null && data != null) {
            for (int i = 0; i < rightData.size(); i++) {
                if (rightData.get(i).equals(data)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title view must exist before addTitleCenterView runs, since that method skips its
        // work while the view is null.
        mTitleCenterView = View.inflate(mContext, R.layout.main_game_title_tab_layout, null);
        // 搜索框
        mTitleCenterView.findViewById(R.id.search_layout).setOnClickListener(view -> startFragmentActivity(MainGameFragment.this, new Intent(mContext, GameHotSearchActivity.class)));
        addTitleCenterView();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.framgent_game, container, false);
        AppLog.debug(TAG + ". onCreateView");
        mRecyclerView = view.findViewById(R.id.swipeRecyclerView);
        mRecyclerView.getSwipeRefreshLayout().setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        mRecyclerView.getRecyclerView().setLayoutManager(new WrapContentLinearLayoutManager(mContext));
        // Only pull-to-refresh is wired; each refresh refetches and rebuilds the whole list.
        mRecyclerView.setOnLoadListener(new SwipeRecyclerView.OnLoadListener() {
            @Override
            public void onRefresh() {
                boolean isFirst = sIsFirstLoadAd;
                sIsFirstLoadAd = false;
                fetchData();
            }

            @Override
            public void onLoadMore() {
            }
        });
        mRecyclerView.setLoadMoreEnable(false);
        mRecyclerView.setsIsDisposeEvent(true);
        mData = new ArrayList<>();
        mAdapter = new GameMultiAdapter(mContext, mData);
        mRecyclerView.setAdapter(mAdapter);
        // Posted so it runs once the view is attached; it turns on the refresh indicator unless a
        // refresh is already running.
        mRecyclerView.post(() -> {
            if (mRecyclerView.isRefreshing()) {
                return;
            }
            mRecyclerView.setRefreshing(true);
        });
        // The receiver registered here is paired with the unregister in onDestroyView.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pririvan.totalk.launch.ad");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mLaunchADChangeReceiver, filter);
        return view;
    }

    private final BroadcastReceiver mLaunchADChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.debug(TAG + ". mLaunchADChangeReceiver");
            // Rebinding the current carousel items lets the header ad slot pick up a newly loaded
            // ad; nothing happens before the first setData.
            if (mHeaderBanner != null && mHeaderBanner.getAdapter() != null) {
                mHeaderBanner.getAdapter().notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mLaunchADChangeReceiver);
    }

    private final AdListenerHolder.AdCallback mListener = new AdListenerHolder.AdCallback() {
        // Both handlers cancel the timeout timer and set sIsResult, so whichever of the timer and
        // the callback comes second does nothing more.
        private void finishLoading() {
            if (mDisposable != null && !mDisposable.isDisposed()) {
                mDisposable.dispose();
            }
            sIsResult = true;
            dismissProgress();
        }

        private void showLoadError(String error) {
            if (mDisposable != null && !mDisposable.isDisposed()) {
                mDisposable.dispose();
            }
            sIsResult = true;
            ToastUtils.showShort(error);
            dismissProgress();
        }

        @Override
        public void onError(final String s) {
            // Callbacks go through TkMobUtils.runOnUiThread before touching the progress dialog or
            // showing a toast.
            TkMobUtils.runOnUiThread(() -> showLoadError(s));
        }

        @Override
        public void onFinish() {
            com.pririvan.tkmob.core.util.Logger.debug("OfferWallActivity, onFinish");
            TkMobUtils.runOnUiThread(() -> finishLoading());
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        AppLog.debug(TAG + ". onPause");
        // The carousel loop stops while the fragment is paused and restarts in onResume.
        if (mHeaderBanner != null) {
            mHeaderBanner.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug(TAG + ". onResume");
        if (mHeaderBanner != null) {
            mHeaderBanner.start();
        }
    }

    /**
     * Logs a fixed line, then starts the activity; a null intent is ignored.
     */
    public static void startFragmentActivity(Fragment fragment, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        fragment.startActivity(intent);
    }
}
