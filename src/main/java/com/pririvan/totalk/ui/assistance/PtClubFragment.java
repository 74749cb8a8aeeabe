/*
 * Shows two reward activity cards, spread and call cash-back, along with entry points to the
 * scratch and offer-wall screens. One combined user-activities reply drives both cards. It is
 * fetched on first layout, on every resume after the first, on pull-to-refresh and whenever a
 * card's countdown ends; initData then parses it and redraws each card from its bean. Clicking a
 * card either creates a spread activity or looks up the current activity by id, then opens a
 * detail screen with the raw reply. mSpreadVO and mCallVO hold the last parsed beans, and onClick
 * reads them, so clicking either card before a successful load only logs a warning.
 */
package com.pririvan.totalk.ui.assistance;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pririvan.totalk.AppLifecycleManager;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.PostRequest;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.ui.base.BaseFragment;
import com.pririvan.totalk.ui.scratch.ScratchProductsActivity;
import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.util.VoParser;
import com.pririvan.totalk.view.CountDownTimeTextView;
import com.pririvan.totalk.vo.UserActivitiesVO;

import java.util.TreeMap;

public class PtClubFragment extends BaseFragment
                            implements View.OnClickListener, CountDownTimeTextView.OnCountDownFinishListener,
                                    SwipeRefreshLayout.OnRefreshListener {

    public static final String TAG = "PtClubFragment";

    /**
     * Skips the first onResume, because onCreateView already posts the initial fetch; every later
     * resume, such as returning from a detail screen, refetches so the cards show any change made
     * there. It is an instance field, so each new fragment instance starts as true.
     */
    private boolean sIsFirstOnResume = true;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    // 裂变活动
    private ConstraintLayout mSpreadLayout;
    private TextView mSpreadContentTv;
    private TextView mSpreadStatusTv;
    private LinearLayout mSpreadAfterLayout;
    private CountDownTimeTextView mSpreadCountDownTv;
    private TextView mSpreadAfterTv;

    // 回拨活动
    private ConstraintLayout mCallLayout;
    private LinearLayout mCallAfterLayout;
    private CountDownTimeTextView mCallCountDownTv;
    private TextView mCallAfterTv;
    private TextView mCallStatusTv;

    /**
     * Last beans taken from initData. They stay null until the first successful parse, and they
     * become null again when a reply lacks that activity.
     */
    private UserActivitiesVO.SpreadActivityBean mSpreadVO;
    private UserActivitiesVO.CallCashBackBean mCallVO;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View rootView = inflater.inflate(R.layout.activity_pt_club, container, false);

        mSwipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary);

        // Spread Activity
        mSpreadLayout = rootView.findViewById(R.id.spread_activity_layout);
        mSpreadContentTv = rootView.findViewById(R.id.spread_activity_content);
        mSpreadStatusTv = rootView.findViewById(R.id.spread_activity_status_tv);
        mSpreadAfterLayout = rootView.findViewById(R.id.spread_activity_after_layout);
        mSpreadCountDownTv = rootView.findViewById(R.id.spread_activity_cdtv);
        mSpreadAfterTv = rootView.findViewById(R.id.spread_activity_after_tv);

        // Call
        mCallLayout = rootView.findViewById(R.id.call_activity_layout);
        mCallAfterLayout = rootView.findViewById(R.id.call_activity_after_layout);
        mCallCountDownTv = rootView.findViewById(R.id.call_activity_cdtv);
        mCallAfterTv = rootView.findViewById(R.id.call_activity_after_tv);
        mCallStatusTv = rootView.findViewById(R.id.call_status_tv);

        // Scratch Activity
        ViewGroup scratchItemLayout = rootView.findViewById(R.id.lucky_scratch_layout);
        ViewGroup highScoreLayout = rootView.findViewById(R.id.scratch_high_score_layout);

        mSpreadLayout.setOnClickListener(this);
        mCallLayout.setOnClickListener(this);
        scratchItemLayout.setOnClickListener(this);
        highScoreLayout.setOnClickListener(this);

        // Offer wall
        rootView.findViewById(R.id.offer_wall_layout).setOnClickListener(this);

        // Posting defers the first load to a later pass of the UI thread's queue, where
        // setRefreshing can show the spinner. The isRefreshing check avoids a second request if a
        // pull-to-refresh has already started one.
        mSwipeRefreshLayout.post(() -> {
            if (mSwipeRefreshLayout.isRefreshing()) {
                return;
            }

            mSwipeRefreshLayout.setRefreshing(true);
            fetchUserActivities();
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops the spread and call countdowns along with the view, since they call back into this
        // fragment when they finish.
        if (mSpreadCountDownTv != null) {
            mSpreadCountDownTv.cancel();
        }
        if (mCallCountDownTv != null) {
            mCallCountDownTv.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (sIsFirstOnResume) {
            sIsFirstOnResume = false;
            return;
        }

        fetchUserActivities();
    }

    /**
     * Posts the account id to the spread-create endpoint, with a progress dialog shown from
     * onStart until onRequestEnd. On success it opens SpreadDetailActivity with the create dialog
     * flag set and the raw reply. It then refetches so the card leaves its no-activity state.
     */
    private void createSpreadActivity() {
        // The TreeMap hands the parameters to setSecurityParams with their keys in sorted order;
        // the other request methods build theirs the same way.
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());

        PostRequest request = ApiHelper.newRequestBuilder().setUrl(ApiUrls.getSpreadCreateUrl());
        request.setSecurityParams(params).enqueue(new ResultCallback() {
            @Override
            public void onFailure2(ApiResultException apiException2) {
                ToastUtils.showShort(apiException2.getMessage());
            }

            @Override
            public void onRequestEnd() {
                dismissProgress();
            }

            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onSuccess(String s) {
                Intent intent = new Intent(mContext, SpreadDetailActivity.class);
                intent.putExtra(SpreadDetailActivity.SHOW_CREATE_DIALOG, true);
                intent.putExtra(SpreadDetailActivity.DATA, s);
                startActivity(intent);

                fetchUserActivities();
            }
        });
    }

    /**
     * Same request pattern as createSpreadActivity, but it looks up an existing activity by id. It
     * opens the detail screen with the create dialog flag off and does not refetch the card list.
     */
    private void fetchSpreadActivity(String activityId) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("activityId", activityId);

        PostRequest request = ApiHelper.newRequestBuilder().setUrl(ApiUrls.getSpreadByIdUrl());
        request.setSecurityParams(params).enqueue(new ResultCallback() {
            @Override
            public void onFailure2(ApiResultException apiException2) {
                ToastUtils.showShort(apiException2.getMessage());
            }

            @Override
            public void onRequestEnd() {
                dismissProgress();
            }

            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onSuccess(String s) {
                Intent intent = new Intent(mContext, SpreadDetailActivity.class);
                intent.putExtra(SpreadDetailActivity.SHOW_CREATE_DIALOG, false);
                intent.putExtra(SpreadDetailActivity.DATA, s);
                startActivity(intent);
            }
        });
    }

    /**
     * Shared refresh path for every trigger. It uses the swipe spinner rather than the progress
     * dialog, and onRequestEnd turns the spinner off.
     */
    private void fetchUserActivities() {
        ApiHelper.fetchUserActivities(new ResultCallback() {
            @Override
            public void onFailure2(ApiResultException apiException2) {
                ToastUtils.showShort(apiException2.getMessage());
            }

            @Override
            public void onRequestEnd() {
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onSuccess(String s) {
                // A reply that lands after the fragment has left its activity has no screen to fill.
                if (isAdded()) {
                    initData(s);
                }
            }
        });
    }

    /**
     * Looks up the call cash-back activity by id and opens PtRefundActivity with the raw reply
     * under the "data" extra.
     */
    private void getCallBackActivity(String activityId) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("activityId", activityId);

        PostRequest request = ApiHelper.newRequestBuilder().setUrl(ApiUrls.getCallCashBackByIdUrl());
        request.setSecurityParams(params).enqueue(new ResultCallback() {
            @Override
            public void onFailure2(ApiResultException apiException2) {
                ToastUtils.showShort(apiException2.getMessage());
            }

            @Override
            public void onRequestEnd() {
                dismissProgress();
            }

            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onSuccess(String s) {
                Intent intent = new Intent(mContext, PtRefundActivity.class);
                intent.putExtra("data", s);
                startActivity(intent);
            }
        });
    }

    /**
     * A reply that fails to parse is logged and ignored, so the previous beans and the views drawn
     * from them remain. Each init method reads the field assigned just before it, so the
     * assignment must come first.
     */
    void initData(String json) {
        UserActivitiesVO vo = VoParser.parseJson(json, UserActivitiesVO.class);
        if (vo == null) {
            AppLogger.warn("PtClubFragment, vo is null");
            return;
        }

        mSpreadVO = vo.getSpreadActivity();
        initSpread();

        mCallVO = vo.getCallCashBack();
        initCall();
    }

    /**
     * Has three states. The card is hidden when the bean or its conf is missing. Without info it
     * offers a new activity, showing minPoint and the unit; for example, minPoint 5 with unit "PT"
     * inserts "5 PT" into the format string. With info it shows maxPoint and a countdown.
     */
    private void initSpread() {
        if (mSpreadVO == null || mSpreadVO.getConf() == null) {
            mSpreadLayout.setVisibility(View.GONE);
            return;
        }

        mSpreadLayout.setVisibility(View.VISIBLE);

        // No activity
        if (mSpreadVO.getInfo() == null) {
            mSpreadAfterLayout.setVisibility(View.GONE);

            mSpreadContentTv.setText(String.format(getString(R.string.pt_waiting_for_you),
                                                    mSpreadVO.getConf().getMinPoint() + " " + mSpreadVO.getConf().getUnit()));
            mSpreadStatusTv.setText(String.format(getString(R.string.click_to_get_pt), mSpreadVO.getConf().getUnit()));
            return;
        }

        // Has activity
        mSpreadAfterLayout.setVisibility(View.VISIBLE);
        // TextUtils.equals tolerates a null status, which falls into the else branch. Any status
        // other than "ACTIVE" therefore counts down to the receive deadline instead of the
        // activity deadline.
        if (TextUtils.equals(mSpreadVO.getInfo().getStatus(), "ACTIVE")) {
            mSpreadContentTv.setText(String.format(getString(R.string.pt_try_hard), mSpreadVO.getConf().getMaxPoint() + " " + mSpreadVO.getConf().getUnit()));
            mSpreadStatusTv.setText(R.string.share_to_friends);

            // Passing this as the listener means that when the countdown ends, onCountDownFinish
            // refetches everything and the card is redrawn in whatever state the server now
            // reports.
            mSpreadCountDownTv.setTime(mSpreadVO.getInfo().getDeadTime(), true, this);
            mSpreadAfterTv.setText(String.format(getString(R.string.you_will_vanish), mSpreadVO.getConf().getUnit()));
        } else {
            mSpreadContentTv.setText(String.format(getString(R.string.do_not_forget_your_pt), mSpreadVO.getConf().getMaxPoint() + " " + mSpreadVO.getConf().getUnit()));
            mSpreadStatusTv.setText(getString(R.string.click_to_get));

            mSpreadCountDownTv.setTime(mSpreadVO.getInfo().getReceiveDeadTime(), true, this);
            mSpreadAfterTv.setText(String.format(getString(R.string.you_will_vanish), mSpreadVO.getConf().getMaxPoint() + " " + mSpreadVO.getConf().getUnit()));
        }
    }

    /**
     * Mirrors initSpread. The card is hidden without bean or conf, and without info only the
     * status text changes. With info, a positive deadTime takes precedence over receiveDeadTime.
     * If both are zero or negative, neither branch runs, so no countdown is started and the status
     * text keeps its previous value.
     */
    private void initCall() {
        if (mCallVO == null || mCallVO.getConf() == null) {
            mCallLayout.setVisibility(View.GONE);
            return;
        }

        mCallLayout.setVisibility(View.VISIBLE);

        // no activity
        if (mCallVO.getInfo() == null) {
            mCallAfterLayout.setVisibility(View.GONE);
            mCallStatusTv.setText(R.string.click_the_details);
            return;
        }

        // has activity
        mCallAfterTv.setText(String.format(getString(R.string.you_will_vanish), "PT"));
        mCallLayout.setVisibility(View.VISIBLE);
        mCallAfterLayout.setVisibility(View.VISIBLE);

        // For example, a deadTime of 0 with a receiveDeadTime of 3600 skips the first branch and
        // counts down to 3600 with the "click to get" status.
        if (mCallVO.getInfo().getDeadTime() > 0) {
            mCallCountDownTv.setTime(mCallVO.getInfo().getDeadTime(), true, this);
            mCallStatusTv.setText(R.string.share_to_friends);
        } else if (mCallVO.getInfo().getReceiveDeadTime() > 0) {
            mCallCountDownTv.setTime(mCallVO.getInfo().getReceiveDeadTime(), true, this);
            mCallStatusTv.setText(R.string.click_to_get);
        }
    }

    /**
     * Static, so it touches no fragment state; it only delegates to AppLifecycleManager.
     */
    public static void goToFreePt() {
        AppLifecycleManager.getInstance().finishActivitiesToFreePt();
    }

    /**
     * Spread card: with no current activity it creates one, otherwise it fetches the current one
     * by id. Call card: with no current activity it opens PtRefundActivity with no data extra,
     * otherwise it fetches by id and passes the reply along. Both scratch entries open
     * ScratchProductsActivity; only the high-score one adds toCountReward.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.spread_activity_layout: {
                if (mSpreadVO == null) {
                    AppLogger.warn("onClick, spreadVO is null");
                    return;
                }

                if (mSpreadVO.getInfo() == null) {
                    createSpreadActivity();
                    return;
                }

                fetchSpreadActivity(mSpreadVO.getInfo().getId());
                break;
            }
            case R.id.lucky_scratch_layout: {
                startActivity(new Intent(mContext, ScratchProductsActivity.class));
                break;
            }
            case R.id.offer_wall_layout: {
                startActivity(new Intent(mContext, OfferWallActivity.class));
                break;
            }
            case R.id.scratch_high_score_layout: {
                Intent intent = new Intent(mContext, ScratchProductsActivity.class);
                intent.putExtra("toCountReward", true);
                startActivity(intent);
                break;
            }
            case R.id.call_activity_layout: {
                if (mCallVO == null) {
                    AppLogger.warn("onClick,  callVO is null");
                    return;
                }

                if (mCallVO.getInfo() == null) {
                    startActivity(new Intent(mContext, PtRefundActivity.class));
                } else {
                    getCallBackActivity(mCallVO.getInfo().getId());
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * Both countdowns share this listener, so either one ending reloads both cards.
     */
    @Override
    public void onCountDownFinish() {
        fetchUserActivities();
    }

    /**
     * Called on pull-to-refresh with the spinner already showing; the fetch's onRequestEnd turns
     * it off.
     */
    @Override
    public void onRefresh() {
        fetchUserActivities();
    }
}
