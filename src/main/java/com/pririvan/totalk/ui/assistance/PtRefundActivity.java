/*
 * Shows a call cash-back activity screen built from a JSON string passed in the launching intent's
 * "data" extra. The user can share the activity, claim the reward or go to the call log, depending
 * on which phase the activity is in. initViewWithData parses that JSON into mVO and shows either
 * the progress layout or the no-data layout. It picks the countdown, texts and button action from
 * the two deadlines and the assist count, and stores the action as a tag on the button for
 * onClick. A finished countdown or a pull-to-refresh fetches the activity again by id and runs the
 * response back through initViewWithData.
 */
package com.pririvan.totalk.ui.assistance;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pririvan.totalk.AppLifecycleManager;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ad.AdMessageHandler;
import com.pririvan.totalk.ad.LocalNativeAdManager;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.util.ShareHelper;
import com.pririvan.totalk.util.ClipboardAssistance;
import com.pririvan.totalk.util.VoParser;
import com.pririvan.totalk.view.CountDownTimeTextView;
import com.pririvan.totalk.vo.CallCashBackVO;

import java.util.TreeMap;

public class PtRefundActivity extends BaseActivity implements View.OnClickListener,
        CountDownTimeTextView.OnCountDownFinishListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Set only when the data branch runs; it is cancelled in onDestroy so the countdown stops with
     * the screen.
     */
    private CountDownTimeTextView mCountDownTv;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Parsed activity data, replaced on every call to initViewWithData; callers return early while
     * it is null.
     */
    private CallCashBackVO mVO;

    /**
     * Posts a claim for the current activity and shows the won dialog on success. It is reached
     * only from the button tagged "3", which is set in the receive-countdown phase.
     */
    private void callRecive() {
        if (mVO == null) {
            return;
        }
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("activityId", mVO.getId());
        // A progress indicator is shown in onStart and hidden in onRequestEnd, which brackets both
        // the success and the failure path.
        ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getCallCashBackReceiveUrl())
                .setSecurityParams(params)
                .enqueue(new ResultCallback() {
                    @Override
                    public void onFailure2(ApiResultException error) {
                        ToastUtils.showShort(error.getMessage());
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
                    public void onSuccess(String ret) {
                        Bundle bundle = new Bundle();
                        // Uses the cash-back already shown on screen, not the response body; a
                        // cash-back of 50 gives "50PT", with no space.
                        bundle.putString("point", mVO.getCashBack() + "PT");
                        CallWonDialogFragment.show(getSupportFragmentManager(), bundle);
                    }
                });
    }

    /**
     * Fetches one activity by id and rebuilds the whole screen from the response. It is shared by
     * the countdown-finished and pull-to-refresh paths.
     */
    private void getCallBackActivity(String activityId) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("activityId", activityId);
        ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getCallCashBackByIdUrl())
                .setSecurityParams(params)
                .enqueue(new ResultCallback() {
                    @Override
                    public void onFailure2(ApiResultException error) {
                        ToastUtils.showShort(error.getMessage());
                    }

                    @Override
                    public void onRequestEnd() {
                        dismissProgress();
                        // The refresh spinner is stopped here, after the request ends, so it also
                        // clears when the request fails.
                        if (mSwipeRefreshLayout != null) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }

                    @Override
                    public void onStart() {
                        showProgress();
                    }

                    @Override
                    public void onSuccess(String ret) {
                        initViewWithData(ret);
                    }
                });
    }

    /**
     * Shows the ad container that matches the visible layout and asks LocalNativeAdManager to fill
     * it. The static flag it sets is read again in onDestroy.
     */
    private void initAD(boolean isNoData) {
        FrameLayout mAdFrameLayout;
        if (isNoData) {
            findViewById(R.id.no_data_ad_layout).setVisibility(View.VISIBLE);
            mAdFrameLayout = findViewById(R.id.no_data_ad_fm);
        } else {
            findViewById(R.id.refund_ad_layout).setVisibility(View.VISIBLE);
            mAdFrameLayout = findViewById(R.id.refund_ad_fm);
        }
        // The display result is kept in a static field, so it outlives this activity and decides
        // whether onDestroy reloads the ads.
        LocalNativeAdManager.isShowingDialog = LocalNativeAdManager.displayAd(mAdFrameLayout);
        if (LocalNativeAdManager.isShowingDialog) {
            AdMessageHandler.deleteAdConversationForAddress("totalk.address.ad_native");
        } else {//没有显示
            // Both containers are hidden, not only the one shown above, so no empty ad space is
            // left in either layout.
            findViewById(R.id.refund_ad_layout).setVisibility(View.GONE);
            findViewById(R.id.no_data_ad_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Runs from onCreate and after each refresh, so views are looked up again and listeners
     * reattached every time. Button state left from an earlier run stays unless a branch
     * overwrites it.
     */
    void initViewWithData(String result) {
        mVO = VoParser.parseJson(result, CallCashBackVO.class);
        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        Button mActionBtn = findViewById(R.id.refund_btn);
        mActionBtn.setOnClickListener(this);
        // Any failed parse or missing extra falls through to the no-data layout with refresh
        // disabled.
        if (result != null && mVO != null){
            mSwipeRefreshLayout.setOnRefreshListener(this);
            mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary);
            findViewById(R.id.refund_no_data_layout).setVisibility(View.GONE);
            findViewById(R.id.refund_layout).setVisibility(View.VISIBLE);
            mCountDownTv = findViewById(R.id.count_down_tv);
            TextView mCountDownTitleTv = findViewById(R.id.count_down_title_tv);
            TextView mHelpCountTv = findViewById(R.id.help_count_tv);
            TextView mAmountTitleTv = findViewById(R.id.amount_title_tv);
            TextView mAmountTv = findViewById(R.id.amount_tv);
            TextView mLeftCanTakeTv = findViewById(R.id.call_help_left_reached_tv);
            ImageView mLeftImg = findViewById(R.id.call_help_left_img);
            TextView mLeftTv = findViewById(R.id.call_help_left_tv);
            TextView mLeftBottomTv = findViewById(R.id.call_help_left_bottom_tv);
            ImageView mRightImg = findViewById(R.id.call_help_right_img);
            TextView mRightCanTakeTv = findViewById(R.id.call_help_right_reached_tv);
            TextView mRightTv = findViewById(R.id.call_help_right_tv);
            TextView mRightBottomTv = findViewById(R.id.call_help_right_bottom_tv);
            mAmountTv.setText(mVO.getCashBack() + " PT");
            mHelpCountTv.setText(String.format(getString(R.string.get_help_count), (mVO.getCurrentAssist() + "")));
            // Three phases: an open activity shows its own countdown and a share button; with the
            // deadline passed, at least 3 assists and a receive deadline left, a claim countdown
            // is shown; everything else is expired with the button disabled. For example, deadTime
            // 0 with currentAssist 2 is expired, while deadTime 0 with currentAssist 3 and
            // receiveDeadTime 120 is claimable.
            if (mVO.getDeadTime() > 0) {
                mCountDownTitleTv.setText(R.string.activity_countdown);
                mCountDownTv.setTime(mVO.getDeadTime(), true, this);
                mAmountTitleTv.setText(R.string.get_about_amount);
                mActionBtn.setText(R.string.share_to_friends);
                // The tag is read in onClick to choose the action; "2" means copy and share the
                // invitation text.
                mActionBtn.setTag("2");
            } else {
                // Below 3 assists after the deadline, nothing can be claimed, so the share button
                // is disabled and no tag is set.
                if (mVO.getDeadTime() <= 0 && mVO.getCurrentAssist() < 3) {
                    mCountDownTitleTv.setText(R.string.expired);
                    mCountDownTv.cancel();
                    mCountDownTv.setVisibility(View.GONE);
                    mAmountTitleTv.setText(R.string.get_about_amount);
                    mActionBtn.setText(R.string.share_to_friends);
                    mActionBtn.setEnabled(false);
                } else if (mVO.getDeadTime() <= 0 && mVO.getCurrentAssist() >= 3 && mVO.getReceiveDeadTime() > 0) {
                    mCountDownTitleTv.setText(R.string.receive_countdown);
                    mCountDownTv.setTime(mVO.getReceiveDeadTime(), true, this);
                    mAmountTitleTv.setText(R.string.can_receive);
                    mActionBtn.setText(R.string.withdraw);
                    // Tag "3" makes onClick send the claim request.
                    mActionBtn.setTag("3");
                } else {
                    mCountDownTitleTv.setText(R.string.expired);
                    mCountDownTv.cancel();
                    mCountDownTv.setVisibility(View.GONE);
                    mAmountTitleTv.setText(R.string.can_receive);
                    mActionBtn.setText(R.string.withdraw);
                    mActionBtn.setEnabled(false);
                }
            }
            // Both backPercents and steps must hold at least two entries, one for the left reward
            // tier and one for the right. The value is rounded to a whole percent, so 0.25 becomes
            // 25 and shows as "25%".
            int leftProgress = (int) Math.round((mVO.getBackPercents().get(0)) * 100);
            int rightProgress = (int) Math.round((mVO.getBackPercents().get(1)) * 100);
            mLeftTv.setText(String.format(getString(R.string.refund_amount), leftProgress + "%"));
            mRightTv.setText(String.format(getString(R.string.refund_amount), rightProgress + "%"));
            mLeftBottomTv.setText(String.format(getString(R.string.energy_to_get),
                    (mVO.getSteps().get(0)) + ""));
            mRightBottomTv.setText(String.format(getString(R.string.energy_to_get),
                    (mVO.getSteps().get(1)) + ""));
            // A tier is reached once the assist count meets its step. With steps [3, 5] and
            // currentAssist 4, the left bag is enabled and marked reachable, while the right one
            // stays disabled and still shows how much is needed.
            if (mVO.getCurrentAssist() >= mVO.getSteps().get(0)) {
                findViewById(R.id.call_help_left_layout).setEnabled(true);
                mLeftCanTakeTv.setVisibility(View.VISIBLE);
                mLeftBottomTv.setVisibility(View.GONE);
                mLeftImg.setBackgroundResource(R.drawable.ic_moneybag);
            } else {
                findViewById(R.id.call_help_left_layout).setEnabled(false);
                mLeftCanTakeTv.setVisibility(View.GONE);
                mLeftBottomTv.setVisibility(View.VISIBLE);
                mLeftImg.setBackgroundResource(R.drawable.ic_moneybag_disable);
            }
            if (mVO.getCurrentAssist() >= mVO.getSteps().get(1)) {
                findViewById(R.id.call_help_right_layout).setEnabled(true);
                mRightCanTakeTv.setVisibility(View.VISIBLE);
                mRightBottomTv.setVisibility(View.GONE);
                mRightImg.setBackgroundResource(R.drawable.ic_moneybag);
            } else {
                findViewById(R.id.call_help_right_layout).setEnabled(false);
                mRightCanTakeTv.setVisibility(View.GONE);
                mRightBottomTv.setVisibility(View.VISIBLE);
                mRightImg.setBackgroundResource(R.drawable.ic_moneybag_disable);
            }
            // The ad goes into the container inside the data layout.
            initAD(false);
        }else{
            // Without data there is no activity id to refetch, so pull-to-refresh is turned off.
            mSwipeRefreshLayout.setEnabled(false);
            findViewById(R.id.refund_no_data_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.refund_layout).setVisibility(View.GONE);
            mActionBtn.setText(R.string.go_to_call);
            // Tag "1" sends the user back to the call log.
            mActionBtn.setTag("1");
            initAD(true);
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatch depends only on the tag set in initViewWithData; a button with no tag does
        // nothing.
        if (view.getId() == R.id.refund_btn) {
            if ("1".equals(view.getTag())) {
                AppLifecycleManager.getInstance().finishActivitiesToCallLog();
            } else if ("2".equals(view.getTag())) {
                // The text is copied to the clipboard as well as handed to the share sheet, so the
                // user can paste it elsewhere.
                ClipboardAssistance.copyToClipboard(this, mVO.getText());
                ToastUtils.showResId(R.string.message_for_sharing_copied);
                new ShareHelper.Builder(this).setContentType("text/plain").setTextContent(mVO.getText())
                        .setRequestCode(SpreadDetailActivity.SHARE_REQUESTCODE_CODE).build().share();
            } else if ("3".equals(view.getTag())) {
                callRecive();
            }
        }
    }

    @Override
    public void onCountDownFinish() {
        // The countdown ends in either the activity phase or the receive phase; refetching lets
        // the server data choose the next phase.
        if (mVO == null) return;
        getCallBackActivity(mVO.getId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pt_refund);
        Intent intent = getIntent();
        // A missing extra gives null here, which initViewWithData turns into the no-data layout.
        String ret = intent.getStringExtra("data");
        initViewWithData(ret);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_rules, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null while the no-data layout was the only one ever shown.
        if (mCountDownTv != null) {
            mCountDownTv.cancel();
        }
        // Reloads only when an ad was displayed, as recorded by initAD.
        if (LocalNativeAdManager.isShowingDialog) {
            LocalNativeAdManager.clearAndReload();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_rule) {
            ApiHelper.openWebView(this, ApiUrls.getAssistRefundRulesUrl());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        // Refresh is enabled only in the data branch, but mVO is still checked before its id is
        // read.
        if (mVO == null) return;
        getCallBackActivity(mVO.getId());
    }
}
