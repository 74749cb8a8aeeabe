/*
 * Shows the user's task centre: a points total and four task cards (offer wall, game, reward ad,
 * daily scratch) filled from the user-tasks endpoint, plus an optional big native ad. onResume
 * starts each load with the refresh spinner, and fetchUserTask passes the result to initView.
 * Every card reports taps through onClickListener with its layout id, whether the task is waiting
 * to be received, and its task id. Receivable tasks go through taskClaim, which may show a reward
 * or interstitial ad before fetchClaim, and the reward-ad card reports watched ads through
 * reportReward. A successful claim or report ends by calling fetchUserTask, so the cards redraw
 * from the server after the change.
 */
package com.pririvan.totalk.ui.main;

import AdListenerHolder.AdListener;
import AdListenerHolder.AdLoadListener;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pririvan.tkmob.AppWallNativeAd;
import com.pririvan.tkmob.RewardAd;
import com.pririvan.totalk.AppLifecycleManager;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ad.InterstitialAd;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.http.ObjectHttpCallback;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.listener.ItemClickListener;
import com.pririvan.totalk.ui.assistance.OfferWallActivity;
import com.pririvan.totalk.ui.base.BaseFragment;
import com.pririvan.totalk.ui.scratch.ScratchProductsActivity;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.view.AdDialogFragment;
import com.pririvan.totalk.view.OfferAndGameTaskLayout;
import com.pririvan.totalk.view.RewardAndScratchTaskLayout;
import com.pririvan.totalk.vo.TaskClaimVO;
import com.pririvan.totalk.vo.TaskVO;
import com.safedk.android.utils.Logger;

import java.util.List;
import java.util.TreeMap;

public class MyTaskFragment extends BaseFragment implements ItemClickListener
        , SwipeRefreshLayout.OnRefreshListener, AdLoadListener {

    private TextView mPtGetTv;
    private OfferAndGameTaskLayout mOfferTaskLayout;
    private RewardAndScratchTaskLayout mScratchTaskLayout;
    private RewardAndScratchTaskLayout mRewardTaskLayout;
    private OfferAndGameTaskLayout mGameTaskLayout;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private NestedScrollView mParentView;
    private LinearLayout mAdLayout;

    public static final String WAIT_FOR_RECEIVE = "WAIT_FOR_RECEIVE";
    private View mEmptyView;

    /**
     * Posts the account id and task id to the claim endpoint. On success the returned prize and
     * unit go into an AdDialogFragment bundle and the tasks are reloaded, and fetchUserTask's
     * onRequestEnd then dismisses the progress shown in onStart. On failure the progress is
     * dismissed here after the toast.
     */
    private void fetchClaim(String taskId) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("taskId", taskId);

        ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getTaskClaimUrl())
                .setSecurityParams(params)
                .enqueue(new ObjectHttpCallback<TaskClaimVO>(TaskClaimVO.class) {
                    @Override
                    public void onBodyParsed(TaskClaimVO vo) {
                        Bundle bundle = new Bundle();
                        bundle.putString("dialog_tape", "1");
                        bundle.putString("tag_pt", vo.getPrize());
                        bundle.putString("tag_unit", vo.getUnit());
                        AdDialogFragment.show(getFragmentManager(), bundle);
                        fetchUserTask();
                    }

                    @Override
                    public void onFailure2(ApiResultException exception) {
                        ToastUtils.showShort(exception.getMessage());
                        dismissProgress();
                    }

                    @Override
                    public void onStart() {
                        showProgress();
                    }
                });
    }

    /**
     * Loads the tasks for the current account and hands the parsed TaskVO to initView.
     */
    private void fetchUserTask() {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getUserTasksUrl())
                .setSecurityParams(params)
                .enqueue(new ObjectHttpCallback<TaskVO>(TaskVO.class) {
                    @Override
                    public void onBodyParsed(TaskVO body) {
                        initView(body);
                    }

                    @Override
                    public void onFailure2(ApiResultException exception) {
                        // The empty view is shown only while the task panel is still hidden, so a
                        // failed refresh leaves previously loaded cards on screen.
                        if (mParentView.getVisibility() == View.GONE) {
                            mEmptyView.setVisibility(View.VISIBLE);
                        }
                        ToastUtils.showShort(exception.getMessage());
                    }

                    @Override
                    public void onRequestEnd() {
                        if (mSwipeRefreshLayout != null) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                        dismissProgress();
                    }
                });
    }

    private void initView(TaskVO body) {
        // Nothing is drawn for a missing body or before the views are bound, since mGameTaskLayout
        // is set only in onViewCreated.
        if (body == null || mGameTaskLayout == null) {
            return;
        }
        mEmptyView.setVisibility(View.GONE);
        mParentView.setVisibility(View.VISIBLE);
        // Revealing the panel here is what fetchUserTask's failure branch checks later. The total
        // gets a "PT" suffix, so 120 is shown as "120PT".
        mPtGetTv.setText(body.getTotalRewardPT() + "PT");

        TaskVO.OfferWallBean offerWall = body.getOfferWall();
        mOfferTaskLayout.setTitleString(offerWall.getText());
        mOfferTaskLayout.setBtnTextString(R.string.go_now);
        List<TaskVO.TasksBean> offerTasks = offerWall.getTasks();
        // Each list-based card shows only the first task of its list, and an empty or null list
        // passes null to setVo.
        if (offerTasks != null && offerTasks.size() > 0) {
            mOfferTaskLayout.setVo(offerTasks.get(0));
        } else {
            mOfferTaskLayout.setVo(null);
        }

        TaskVO.GameBean game = body.getGame();
        mGameTaskLayout.setNoTaskView(game.sIsNoTask());
        mGameTaskLayout.setTitleString(game.getText());
        mGameTaskLayout.setBtnTextString(R.string.play_now);
        List<TaskVO.TasksBean> gameTasks = game.getTasks();
        if (gameTasks != null && gameTasks.size() > 0) {
            mGameTaskLayout.setVo(gameTasks.get(0));
        } else {
            mGameTaskLayout.setVo(null);
        }

        TaskVO.RewardAdBean rewardAd = body.getRewardAd();
        mRewardTaskLayout.setNoTaskView(rewardAd.sIsNoTask());
        mRewardTaskLayout.setTitleString(rewardAd.getText());
        // Passing this fragment as the load listener lets onAdLoadSuccess enable the button later
        // if the ad was not ready when the card was drawn; until then it reads ad_loading and is
        // disabled.
        if (RewardAd.getInstance().checkAdReady((Activity) mContext, this)) {
            mRewardTaskLayout.setBtnTextString(R.string.watch_now);
            mRewardTaskLayout.setBtnTextEnable(true);
        } else {
            mRewardTaskLayout.setBtnTextString(R.string.ad_loading);
            mRewardTaskLayout.setBtnTextEnable(false);
        }
        // The reward card takes its single task from getTask rather than from a list.
        mRewardTaskLayout.setVo(rewardAd.getTask());

        TaskVO.DailyScratchBean dailyScratch = body.getDailyScratch();
        mScratchTaskLayout.setNoTaskView(dailyScratch.sIsNoTask());
        mScratchTaskLayout.setTitleString(dailyScratch.getText());
        mScratchTaskLayout.setBtnTextString(R.string.play_now);
        mScratchTaskLayout.setBtnTextEnable(true);
        List<TaskVO.TasksBean> scratchTasks = dailyScratch.getTasks();
        if (scratchTasks != null && scratchTasks.size() > 0) {
            mScratchTaskLayout.setVo(scratchTasks.get(0));
        } else {
            mScratchTaskLayout.setVo(null);
        }
    }

    /**
     * Reports a watched reward ad for this account. On success the tasks are reloaded, and that
     * reload's onRequestEnd dismisses the progress shown in onStart; on failure the progress is
     * dismissed here.
     */
    private void reportReward() {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());

        ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getReportRewardAdUrl())
                .setSecurityParams(params)
                .enqueue(new ResultCallback() {
                    @Override
                    public void onSuccess(String result) {
                        fetchUserTask();
                    }

                    @Override
                    public void onFailure2(ApiResultException exception) {
                        ToastUtils.showShort(exception.getMessage());
                        dismissProgress();
                    }

                    @Override
                    public void onStart() {
                        showProgress();
                    }
                });
    }

    /**
     * VIP accounts claim straight away. Other accounts first get a reward ad, and the claim runs
     * when it closes whether or not isReward is set. If showAd returns false, an interstitial is
     * tried on the top activity and the claim runs at once.
     */
    private void taskClaim(String taskId) {
        boolean vip = AppConfig.getInstance().isVip();
        if (!vip) {
            boolean showAd = RewardAd.getInstance().showAd((Activity) mContext, new AdListener() {
                @Override
                public void onAdClose(boolean isReward, boolean watchReportSuccess) {
                    fetchClaim(taskId);
                }

                // A request for a new ad is passed back to RewardAd, which fetches an ad source
                // for this activity.
                @Override
                public void onRequestAd() {
                    RewardAd.getInstance().fetchAdSource((Activity) mContext);
                }
            });
            if (!showAd) {
                InterstitialAd.showInterstitialIfEligible(AppLifecycleManager.getInstance().getTopActivity());
                fetchClaim(taskId);
            }
        } else {
            fetchClaim(taskId);
        }
    }

    @Override
    public void onClickListener(int id, boolean isWaitForReceive, String taskId) {
        if (isWaitForReceive) {
            taskClaim(taskId);
        } else {
            switch (id) {
                case R.id.offer_task_layout:
                    safeStartActivity(this, new Intent(mContext, OfferWallActivity.class));
                    break;
                case R.id.reward_task_layout:
                    boolean adReady = RewardAd.getInstance().checkAdReady((Activity) mContext
                            ,null);
                    // An ad that is not ready ends the tap with a toast and shows nothing.
                    if (!adReady) {
                        ToastUtils.showShort("No Ads");
                        return;
                    }
                    RewardAd.getInstance().showAd((Activity) mContext, new AdListener() {
                        @Override
                        public void onAdClose(boolean isReward, boolean watchReportSuccess) {
                            AppLog.debug("MyTaskFragment, isReward: " + isReward);
                            // Only a rewarded close is reported to the server; a close without
                            // reward sends nothing.
                            if (isReward) {
                                reportReward();
                            }
                        }

                        @Override
                        public void onRequestAd() {
                            RewardAd.getInstance().fetchAdSource((Activity) mContext);
                        }
                    });
                    break;
                case R.id.scratch_task_layout:
                    safeStartActivity(this, new Intent(mContext, ScratchProductsActivity.class));
                    break;
                // The cast requires the fragment to be hosted by MainActivity.
                case R.id.game_task_layout:
                    ((MainActivity)mContext).goToGameFragment();
                    break;
            }
        }
    }

    public void initAd() {
        // The ad is installed only once the big native ad has loaded, and old views are removed
        // first so repeated calls do not stack ads.
        if(mAdLayout != null && AppWallNativeAd.getInstance().isBigNativeAdLoaded()) {
            mAdLayout.removeAllViews();
            AppWallNativeAd.getInstance().installBigNative(mContext, mAdLayout, 1);
        }
    }

    @Override
    public void onAdLoadSuccess() {
        // Only a disabled button is switched to watch_now, so a late load has no effect once the
        // card is active; the null check covers loads that finish before the views are bound.
        if (mRewardTaskLayout != null && !mRewardTaskLayout.getBtn().isEnabled()) {
            mRewardTaskLayout.setBtnTextString(R.string.watch_now);
            mRewardTaskLayout.setBtnTextEnable(true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only inflates the layout, because views are bound in onViewCreated.
        return inflater.inflate(R.layout.fragment_my_task, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(
                R.color.colorAccent,
                R.color.colorPrimary
        );

        mEmptyView = view.findViewById(R.id.empty_view);
        mParentView = view.findViewById(R.id.task_parent_layout);
        mPtGetTv = view.findViewById(R.id.pt_get_tv);
        mOfferTaskLayout = view.findViewById(R.id.offer_task_layout);
        mRewardTaskLayout = view.findViewById(R.id.reward_task_layout);
        mScratchTaskLayout = view.findViewById(R.id.scratch_task_layout);
        mGameTaskLayout = view.findViewById(R.id.game_task_layout);
        mAdLayout = view.findViewById(R.id.ad_layout);

        // Each card reports taps with its own layout id, which onClickListener switches on.
        mOfferTaskLayout.setClickListener(R.id.offer_task_layout, this);
        mRewardTaskLayout.setClickListener(R.id.reward_task_layout, this);
        mScratchTaskLayout.setClickListener(R.id.scratch_task_layout, this);
        mGameTaskLayout.setClickListener(R.id.game_task_layout, this);
        initAd();
    }

    @Override
    public void onRefresh() {
        fetchUserTask();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted so the spinner change runs once the view is ready. If a refresh is already
        // running the reload is skipped, avoiding a second request; otherwise the tasks reload on
        // every resume, for example on return from the offer wall or the scratch screen.
        mSwipeRefreshLayout.post(() -> {
            if (mSwipeRefreshLayout.isRefreshing()) {
                return;
            }
            mSwipeRefreshLayout.setRefreshing(true);
            fetchUserTask();
        });
    }

    // Logs the call and starts the activity unless the intent is null.
    public static void safeStartActivity(Fragment fragment, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        fragment.startActivity(intent);
    }
}
