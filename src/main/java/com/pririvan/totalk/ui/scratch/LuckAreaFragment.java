/*
 * Lists the account's scratch-card products and opens a chosen card in ScratchCardActivity once a
 * detail request succeeds. A detail failure with code 97031 shows an unlock dialog, which either
 * pays the unlock price or plays a reward ad. The ad result comes back through the AdListener
 * callbacks to unLock, which marks the product unlocked and then repeats the detail request.
 * mScratchListVO and mCurrentPosition are shared state: the list fetch sets the first, an item
 * click sets the second, and the dialog, unLock and onActivityResult read both. When the card
 * activity returns, the matching product's lock flag is updated and non-VIP users may see an
 * interstitial.
 */
package com.pririvan.totalk.ui.scratch;

import AdListenerHolder.AdListener;

import com.chad.library.adapter.base.listener.OnItemClickListener;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.pririvan.tkmob.RewardAd;
import com.pririvan.totalk.AppLifecycleManager;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ad.InterstitialAd;
import com.pririvan.totalk.business.BonusReportWorker;
import com.pririvan.totalk.business.ScratchReportWorker;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.cfg.CardBonusConfig;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.ObjectHttpCallback;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.ui.base.BaseFragment;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.DateUtil;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.view.scratch.NoticeView;
import com.pririvan.totalk.view.scratch.UnlockDialog;
import com.pririvan.totalk.vo.GrandPrizeVO;
import com.pririvan.totalk.vo.ScratchDetailVO;
import com.pririvan.totalk.vo.ScratchListVO;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LuckAreaFragment extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener,
        AdListener,
        OnItemClickListener {

    /**
     * Last non-empty list response, null until the first one arrives; an empty or failed fetch
     * leaves the previous value in place.
     */
    private ScratchListVO mScratchListVO;
    private ScratchProductAdapter mProductAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Index of the last clicked item, stored before the detail request so that unLock can find the
     * same product in mScratchListVO after the dialog or ad finishes.
     */
    private int mCurrentPosition = 0;
    private TextView mNextRefreshTv;
    private UnlockDialog mUnlockDialog;
    private LinearLayout mGrandPriceNoteLayout;
    private NoticeView mGrandPriceNoticeView;

    /**
     * Redraws every row whenever any CardBonusConfig preference changes; the listener is only
     * registered between onViewCreated and onDestroyView, so it runs while the adapter exists.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceListener =
            (sharedPreferences, key) -> mProductAdapter.notifyDataSetChanged();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_luck_area, container,false);
        initView(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CardBonusConfig.getInstance().registerListener(mPreferenceListener);
        fetchScratchListData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // nextRefresh is compared with the wall clock in milliseconds, and 0 means no reload on
        // resume. For example, a refresh time of 12:00 and a resume at 12:05 refetch the list,
        // while a resume at 11:55 does not.
        if (mScratchListVO != null && mScratchListVO.getNextRefresh() != 0 &&
                mScratchListVO.getNextRefresh() < System.currentTimeMillis()) {
            fetchScratchListData();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with the registration in onViewCreated so the listener stops touching the adapter
        // once the view is gone.
        CardBonusConfig.getInstance().unregisterListener(mPreferenceListener);
    }

    private void initView (View view) {
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary);
        mGrandPriceNoteLayout = view.findViewById(R.id.grand_price_note_layout);
        mGrandPriceNoticeView = view.findViewById(R.id.grand_price_note_view);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        mProductAdapter = new ScratchProductAdapter(R.layout.scratch_list_item);
        mProductAdapter.setAnimationWithDefault(BaseQuickAdapter.AnimationType.AlphaIn);
        mProductAdapter.setOnItemClickListener(this);

        recyclerView.setAdapter(mProductAdapter);
        // The header holds the next-refresh label, which onBodyParsed makes visible and fills each
        // time a list arrives.
        View headerView = View.inflate(mContext, R.layout.scratch_list_header, null);
        mNextRefreshTv = headerView.findViewById(R.id.next_refresh_tv);
        mProductAdapter.addHeaderView(headerView);
    }


    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        if (mProductAdapter == null) {
            return;
        }

        ScratchListVO.ProdsItem item = (ScratchListVO.ProdsItem) mProductAdapter.getItem(position);
        if (item == null) {
            return;
        }

        // Saved before the asynchronous request because the unlock path reaches this product only
        // through this index.
        mCurrentPosition = position;
        fetchScratchDetailVO(item.getId());
    }

    private void fetchScratchDetailVO(String productId) {
        showProgress();

        // The account id and product id are sent together; the map orders its keys alphabetically.
        TreeMap<String, String> params = new TreeMap<>();
        params.put ("accountId", AppConfig.getInstance().getAccountId());
        params.put("productId", productId);

        ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getScratchCardUrl())
                .setParams(params)
                .enqueue(new ObjectHttpCallback<ScratchDetailVO>(ScratchDetailVO.class) {
                    @Override
                    public void onFailure2(ApiResultException e) {
                        dismissProgress();
                        String errorCode = e.getErrorCode();

                        // Code 97030 reloads the product list and 97031 offers the unlock dialog;
                        // any other code only shows the server's message.
                        switch (errorCode) {
                            case "97030":
                                fetchScratchListData();
                                break;

                            case "97031":
                                showUnlockDialog();
                                break;

                            default:
                                ToastUtils.showShort(e.getMessage());
                                break;
                        }
                    }

                    @Override
                    public void onBodyParsed(ScratchDetailVO scratchDetailVO) {
                        AppUtils.logAccountEvent("scratch_get_card");
                        // The card activity receives both the parsed detail and the product id.
                        // onActivityResult does not check request code 1, so it handles any result
                        // delivered to this fragment.
                        Intent intent = new Intent (mContext, ScratchCardActivity.class);
                        intent.putExtra("data", scratchDetailVO);
                        intent.putExtra("id", productId);
                        startActivityForResultLogged(LuckAreaFragment.this, intent, 1);
                        dismissProgress();
                    }
                });
    }

    // Logs the call and skips a null intent before starting the activity.
    private static void startActivityForResultLogged(Fragment fragment, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        fragment.startActivityForResult(intent, requestCode);
    }


    private void fetchScratchListData () {
        // Every list load, including pull-to-refresh and the reload on resume, also starts the two
        // report workers.
        ScratchReportWorker.start();
        BonusReportWorker.start();
        TreeMap<String, String> params = new TreeMap<>();
        params.put ("accountId", AppConfig.getInstance().getAccountId());

        ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getScratchCardProductListUrl())
                .setParams(params)
                .enqueue(new ObjectHttpCallback<ScratchListVO>(ScratchListVO.class) {
                    @Override
                    public void onFailure2(ApiResultException e) {
                        // The empty view replaces the list on code 97034 or when nothing is loaded
                        // yet; otherwise the rows already shown stay, and the message is shown in
                        // every case.
                        if ("97034".equals(e.getErrorCode()) || mProductAdapter == null || mProductAdapter.getData().size() <= 0) {
                            setEmptyView();
                        }
                        ToastUtils.showShort(e.getMessage());
                    }

                    @Override
                    public void onBodyParsed(ScratchListVO scratchListVo) {
                        // A null body, a null product list or an empty list all count as empty,
                        // and mScratchListVO is left unchanged.
                        if (scratchListVo == null || scratchListVo.getProds() == null || scratchListVo.getProds().size() <= 0) {
                            AppLog.warn("fetchData scratchListVo is null");
                            setEmptyView();
                            return;
                        }

                        mScratchListVO = scratchListVo;
                        mProductAdapter.setData(mScratchListVO.getProds());
                        mNextRefreshTv.setVisibility(View.VISIBLE);
                        // The next refresh time is formatted as hours and minutes, e.g. "14:30",
                        // and inserted into the header text.
                        mNextRefreshTv.setText(String.format(
                                mNextRefreshTv.getContext().getString(R.string.next_scratch_refresh_time),
                                DateUtil.formatTimeMillis("HH:mm", scratchListVo.getNextRefresh())));

                    }

                    @Override
                    public void onRequestEnd() {
                        if (mSwipeRefreshLayout != null) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }

                    }

                    @Override
                    public void onStart() {
                        mSwipeRefreshLayout.setRefreshing(true);
                    }
                });

        // The grand-prize request is built with the same map after it is emptied, so it carries no
        // parameters.
        params.clear();
        ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getRecentGrandPrizeUrl())
                .setParams(params)
                .enqueue(new ResultCallback() {
                    @Override
                    public void onSuccess(String content) {
                        if (content == null || mGrandPriceNoticeView == null) {
                            return;
                        }
                        // The body is parsed as a JSON array; each entry becomes one notice line
                        // built from its phone number, award and unit.
                        List<GrandPrizeVO> grandPrizeLists = JSON.parseArray(content, GrandPrizeVO.class);
                        if (grandPrizeLists == null || grandPrizeLists.size() == 0) {
                            return;
                        }
                        List<String> strings = new ArrayList<>();
                        for (int i = 0; i < grandPrizeLists.size(); i++) {
                            strings.add(
                                    String.format(mGrandPriceNoticeView.getContext().getString(R.string.grand_prize),
                                    grandPrizeLists.get(i).getPhoneNum(), grandPrizeLists.get(i).getAward(), grandPrizeLists.get(i).getUnit()));
                        }
                        // The banner slides down from one full height above its place over 500 ms,
                        // but only the first time it appears; later loads just replace the
                        // messages.
                        if (mGrandPriceNoteLayout.getVisibility() == View.GONE) {
                            TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                                    Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f);
                            animation.setDuration(500);
                            mGrandPriceNoteLayout.startAnimation(animation);
                            mGrandPriceNoteLayout.setVisibility(View.VISIBLE);
                        }
                        mGrandPriceNoticeView.setMessages(strings);
                    }

                    @Override
                    public void onRequestEnd() {
                        if (mSwipeRefreshLayout != null) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }
                });
    }

    /**
     * Unlocks the product at mCurrentPosition, either after a completed reward ad (true) or by
     * paying the price from the list response (false).
     */
    private void unLock(boolean isWatchVideo) {
        if (mProductAdapter == null) {
            return;
        }

        // Returns without a request when the list is missing or the stored index is out of range,
        // e.g. index 3 with three products.
        if (mScratchListVO == null || mScratchListVO.getProds() == null || mScratchListVO.getProds().size() <= mCurrentPosition) {
            return;
        }

        ScratchListVO.ProdsItem productItem = mScratchListVO.getProds().get(mCurrentPosition);
        if (productItem == null) {
            return;
        }

        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        String url = "";
        // The ad path sends the product id as a plain parameter, while the pay path wraps the
        // product id, amount and unit in one JSON string under "payload".
        if (isWatchVideo) {
            url = ApiUrls.getScratchCardUnlockByAdUrl();
            params.put("productId", productItem.getId());
        } else {
            url = ApiUrls.getUnlockScratchCardUrl();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("productId", productItem.getId());
            jsonObject.put("amount", mScratchListVO.getUnlockPrice());
            jsonObject.put("unit", mScratchListVO.getUnlockPriceUnit());

            params.put("payload", jsonObject.toJSONString());
        }
        ApiHelper.newRequestBuilder()
                .setUrl(url)
                .setParams(params)
                .enqueue(new ResultCallback() {
                    @Override
                    public void onFailure2(ApiResultException e) {
                        // On code 97034 the list is reloaded; the message is shown and the
                        // progress dialog closed for every failure.
                        if ("97034".equals(e.getErrorCode())) {
                            fetchScratchListData();
                        }
                        ToastUtils.showShort(e.getMessage());

                        dismissProgress();
                    }

                    @Override
                    public void onSuccess(String body) {
                        if (!isWatchVideo) {
                            ToastUtils.showResId(R.string.pay_success);
                        }
                        // The product is marked unlocked locally and its row redrawn, then the
                        // detail request is repeated, which dismisses progress and opens the card
                        // on success.
                        productItem.setLocked("N");
                        mProductAdapter.setData(mCurrentPosition, productItem);
                        fetchScratchDetailVO(productItem.getId());
                    }

                    @Override
                    public void onStart() {
                        showProgress();
                    }
                });
    }

    private void setEmptyView () {
        if (mProductAdapter == null) {
            return;
        }
        // Clears the adapter's own backing list so that the empty view set below is the thing
        // displayed.
        mProductAdapter.getData().clear();

        View emptyView = View.inflate(mContext, R.layout.no_data_layout, null);
        // Fills the list area so the image and text appear in place of the rows.
        emptyView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView imageView = emptyView.findViewById(R.id.no_data_img);
        TextView textView = emptyView.findViewById(R.id.no_data_tv);
        imageView.setBackgroundResource(R.drawable.ic_no_scratch_cards);
        textView.setText(R.string.no_scratch_cards);

        mProductAdapter.setEmptyView(emptyView);
    }


    @Override
    public void onRefresh() {
        fetchScratchListData();
    }

    private void showUnlockDialog() {

        // Closes an open unlock dialog first, so only one is ever on screen.
        if (mUnlockDialog != null && mUnlockDialog.isShowing()) {
            mUnlockDialog.dismiss();
        }

        // Checks ad readiness once, when the dialog is built; the watch-video action is wired only
        // if an ad could be shown at that moment. mContext is cast to Activity here and in the ad
        // calls.
        boolean adReady = RewardAd.getInstance().canShow((Activity) mContext);

        UnlockDialog.Builder builder = new UnlockDialog.Builder(mContext);
        builder.setAdReady(adReady)
                .setPrice(mScratchListVO.getUnlockPrice())
                .setUnit(mScratchListVO.getUnlockPriceUnit())
                .setPayListener((dialog, which) -> unLock(false));

        if (adReady) {
            builder.setWatchVideoListener((dialog, which) -> {
                // This fragment is passed as the listener, so onAdClose decides whether the ad
                // earns an unlock.
                RewardAd.getInstance().showAd((Activity) mContext, this);
            });
        }

        mUnlockDialog = builder.build();
        mUnlockDialog.show();
    }

    @Override
    public void onRequestAd() {
        // Called when an ad is requested; asks the reward ad to load its source for the host
        // activity.
        RewardAd.getInstance().fetchAdSource((Activity) mContext);
    }

    @Override
    public void onAdClose(boolean isCompleted, boolean reportSuccess) {
        // An unlock is requested only when the ad was watched to the end and the reward was
        // reported; a skipped ad or a failed report does nothing.
        if (isCompleted && reportSuccess) {
            AppUtils.logAccountEvent("ad_watch_reward");
            unLock(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.debug ("onActivityResult =======  >>>>>> " + "LuckAreaFragment");

        // Nothing is updated without result data, a loaded list and an adapter.
        if (data == null) {
            return;
        }

        if (mScratchListVO == null) {
            return;
        }

        if (mProductAdapter == null) {
            return;
        }

        String productId = data.getStringExtra("productId");
        // If the card activity did not send the flag, the card counts as scratched; scratched sets
        // the lock flag to "Y", otherwise "N".
        boolean isScratched = data.getBooleanExtra("isScratched", true);

        List<ScratchListVO.ProdsItem> prods = mScratchListVO.getProds();
        // Only the first product whose id matches is updated and redrawn; no match leaves the list
        // as it is.
        for (int i=0; i<prods.size(); i++) {
            ScratchListVO.ProdsItem productItem = prods.get(i);
            if (TextUtils.equals(productItem.getId(), productId)) {
                productItem.setLocked(isScratched ? "Y" : "N");
                mProductAdapter.setData(i, productItem);
                break;
            }
        }

        // VIP accounts never get the interstitial; for others it is requested only after a
        // scratched card, on the activity currently on top.
        if (AppConfig.getInstance().isVip()) {
            return;
        }

        if (isScratched) {
            InterstitialAd.showInterstitialIfEligible(AppLifecycleManager.getInstance().getTopActivity());
        }
    }
}
