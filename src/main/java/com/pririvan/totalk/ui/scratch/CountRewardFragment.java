/*
 * Shows the user's scratch-card count toward a prize draw, the next draw time, the last draw's
 * winners and a share button. Loading runs as a two-step chain: fetchData posts the account id for
 * statistics and keeps the result in mCountRewardVO, then fetchShareConfig fetches the share
 * threshold, and initData fills the views when that second request ends. The chain starts on view
 * creation, on pull-to-refresh, on resume once the stored draw time has passed, and on an activity
 * result flagged isAddScratchedCount. The share button posts a create request, then copies and
 * shares the text it returns.
 */
package com.pririvan.totalk.ui.scratch;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.ObjectHttpCallback;
import com.pririvan.totalk.http.PostRequest;
import com.pririvan.totalk.ui.assistance.SpreadDetailActivity;
import com.pririvan.totalk.ui.base.BaseFragment;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.util.ShareHelper;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.ClipboardAssistance;
import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.util.DateUtil;
import com.pririvan.totalk.view.ResizingTextTextView;
import com.pririvan.totalk.view.scratch.CircleProgressView;
import com.pririvan.totalk.vo.CountRewardVO;
import com.pririvan.totalk.vo.ScratchCardAssisVO;
import com.safedk.android.utils.Logger;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class CountRewardFragment extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener {

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private CircleProgressView mCircleProgressView;
    private ImageView mCountAwardTopBgImg;
    private ImageView mTriangleImg;
    private ResizingTextTextView mHighestScoreTv;
    private TextView mScoreJoinExplainTv;
    private TextView mNextDrawingTimeTv;
    private LinearLayout mShareLayout;
    private Button mShareBtn;
    private LinearLayout mLastDrawWinLayout;
    private ConstraintLayout mScorePrizeWinnerLayout;
    private TextView mScorePrizeWinnerNumberTv;
    private TextView mScorePrizeWinnerCountTv;
    private TextView mScorePrizeWinnerAwardTv;
    private ConstraintLayout mLuckyScoreWinnerLayout;
    private TextView mLuckyScoreWinnerNumberTv;
    private TextView mLuckyScoreWinnerCountTv;
    private TextView mLuckyScoreWinnerAwardTv;
    private TextView mRule4Tv;

    /**
     * Latest statistics response. It stays null until the first successful fetch, and onResume,
     * the share-config callback, initData and startAnimation all read it.
     */
    private CountRewardVO mCountRewardVO;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_count_reward, container, false);
        initView(v);
        return v;
    }

    /**
     * Binds every view once per created view hierarchy. Later callbacks check some of these fields
     * for null because a response can arrive before the views exist.
     */
    private void initView(View view) {
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(
                R.color.colorAccent, R.color.colorPrimary);
        mCircleProgressView = view.findViewById(R.id.circle_progress_view);

        mTriangleImg = view.findViewById(R.id.count_award_triangle);
        mCountAwardTopBgImg = view.findViewById(R.id.bg_count_award_top_img);
        mHighestScoreTv = view.findViewById(R.id.highest_score_ctv);
        mScoreJoinExplainTv = view.findViewById(R.id.score_join_explain_tv);
        mNextDrawingTimeTv = view.findViewById(R.id.next_drawing_time_tv);
        mShareLayout = view.findViewById(R.id.share_layout);
        mShareBtn = view.findViewById(R.id.share_get_count_btn);

        mLastDrawWinLayout = view.findViewById(R.id.last_draw_win_layout);
        mScorePrizeWinnerLayout = view.findViewById(R.id.score_prize_winner_layout);
        mScorePrizeWinnerNumberTv = view.findViewById(R.id.score_prize_winner_number_tv);
        mScorePrizeWinnerCountTv = view.findViewById(R.id.draws_joined_count_tv);
        mScorePrizeWinnerAwardTv = view.findViewById(R.id.draws_joined_count_award_tv);

        mLuckyScoreWinnerLayout = view.findViewById(R.id.lucky_score_winner_layout);
        mLuckyScoreWinnerNumberTv = view.findViewById(R.id.lucky_score_winner_number_tv);
        mLuckyScoreWinnerCountTv = view.findViewById(R.id.last_draw_win_count_tv);
        mLuckyScoreWinnerAwardTv = view.findViewById(R.id.last_draw_win_count_award_tv);

        mRule4Tv = view.findViewById(R.id.rules_tv4);

        mShareBtn.setOnClickListener(this);

        // The rule text is HTML whose links are routed to openLink. LinkMovementMethod is what
        // makes those spans react to taps, and the transparent highlight stops a tapped link from
        // showing a colored background.
        mRule4Tv.setText(AppUtils.linkifyHtml(getString(R.string.lucky_score_rule_04), this::openLink));
        mRule4Tv.setMovementMethod(LinkMovementMethod.getInstance());
        mRule4Tv.setHighlightColor(getResources().getColor(android.R.color.transparent));
    }

    /**
     * A null url is ignored. Any other url is parsed and opened with an ACTION_VIEW intent, so the
     * system picks the app that shows it.
     */
    private void openLink(String url) {
        if (url == null) {
            return;
        }

        Uri uri = Uri.parse(url);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        startActivitySafely(this, i);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts the first load. onResume cannot do this, because mCountRewardVO is still null on
        // the first resume.
        fetchData();
    }

    @Override
    public void onResume() {
        super.onResume();
        /**
         * 数据过期（开奖时间已过）后才去重新加载
         */
        if (mCountRewardVO != null) {
            // getLotteryTime is compared with System.currentTimeMillis, so it must be epoch
            // milliseconds. If the stored draw time is, say, one minute in the past, returning to
            // this screen reloads the data; otherwise the cached values stay on screen.
            if (mCountRewardVO.getLotteryTime() < System.currentTimeMillis()) {
                fetchData();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads only when the result carries isAddScratchedCount set to true. A null intent or a
        // view that is not yet created ends the method early, and the result and request codes are
        // not checked.
        if(data == null){
            return;
        }
        if(mCircleProgressView == null){
            return;
        }
 
        boolean isAddScratchedCount = data.getBooleanExtra("isAddScratchedCount", false);
        if(!isAddScratchedCount){
            return;
        }

        fetchData();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.share_get_count_btn){
            createShare();
        }
    }

    private void createShare(){
        // A TreeMap keeps the parameter keys in sorted order; only accountId is sent.
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());

        ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getScratchCardCreateUrl())
                .setSecurityParams(params).enqueue(
                        new ResultCallback() {

                            // The response must be a JSON object with a "text" string. If it is
                            // missing or not JSON, or if mContext is not an Activity, the catch
                            // logs a warning and shows a retry toast instead of sharing.
                            @Override
                            public void onSuccess(String responseBody) {
                                 try{
                                     JSONObject obj = new JSONObject(responseBody);
                                     String text = obj.getString("text");

                                     // The text is copied before the share sheet opens, so the
                                     // user still has it even if they close the sheet.
                                     ClipboardAssistance.copyToClipboard(mContext, text);
                                     ToastUtils.showResId(R.string.message_for_sharing_copied);

                                     new ShareHelper.Builder((Activity)mContext)
                                             .setContentType("text/plain")
                                             .setTextContent(text)
                                             .setRequestCode(SpreadDetailActivity.SHARE_REQUESTCODE_CODE)
                                             .build()
                                             .share();
                                 }catch(Exception e){
                                     AppLogger.warn("createShare, " + e.getMessage());
                                     ToastUtils.showResId(R.string.assistance_try_again);
                                 }
                            }

                            @Override
                            public void onFailure2(ApiResultException exception) {
                                ToastUtils.showShort(exception.getMessage());
                            }

                            @Override
                            public void onStart() {
                                // onStart and onRequestEnd bracket the request with a progress
                                // dialog.
                                showProgress();
                            }

                            @Override
                            public void onRequestEnd() {
                                dismissProgress();
                            }
                        }
                );
    }

    /**
     * First step of the load chain. On success it stores the statistics and hands off to
     * fetchShareConfig; it does not update any views itself.
     */
    private void fetchData() {
        TreeMap<String, String> map = new TreeMap<>();
        map.put("accountId", AppConfig.getInstance().getAccountId());

        PostRequest request = ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getScratchCardStatisticUrl())
                .setSecurityParams(map);
        ObjectHttpCallback<CountRewardVO> callback = new ObjectHttpCallback<CountRewardVO>(CountRewardVO.class) {
            @Override
            public void onBodyParsed(CountRewardVO result) {
                mCountRewardVO = result;
                fetchShareConfig();
            }

            // A failed statistics request never reaches fetchShareConfig, so the refresh spinner
            // must be stopped here. Otherwise it would keep spinning.
            @Override
            public void onFailure2(ApiResultException exception) {
                ToastUtils.showShort(exception.getMessage());
                if(mSwipeRefreshLayout != null){
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onStart() {
                mSwipeRefreshLayout.setRefreshing(true);
            }
        };
        request.enqueue(callback);
    }

    /**
     * Second step of the load chain, run only after statistics parse. The share threshold comes
     * from this separate response and is compared with the stored statistics.
     */
    private void fetchShareConfig(){
        TreeMap<String, String> map = new TreeMap<>();
        map.put("accountId", AppConfig.getInstance().getAccountId());

        PostRequest request = ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getScratchCardConfigUrl())
                .setSecurityParams(map);
        ObjectHttpCallback<ScratchCardAssisVO> callback = new ObjectHttpCallback<ScratchCardAssisVO>(ScratchCardAssisVO.class) {
            @Override
            public void onBodyParsed(ScratchCardAssisVO result) {
                // The response can arrive after the fragment is detached or before views exist, so
                // it drops the update in either case.
                if(mShareLayout == null || !isAdded()){
                    return;
                }
                if(mCountRewardVO == null){
                    return;
                }

                mShareLayout.setVisibility(View.VISIBLE);
                // Example: with getMyTimes 3 and a threshold of 5, the button is disabled and the
                // format string gets "5". With getMyTimes 5 or more, the button is enabled with
                // the high-score label.
                if(mCountRewardVO.getMyTimes() >= result.getThreshold()){
                    mShareBtn.setEnabled(true);
                    mShareBtn.setText(R.string.get_high_score);
                }else{
                    mShareBtn.setEnabled(false);
                    String format = getString(R.string.score_to_unlock_share);
                    mShareBtn.setText(String.format(format, (result.getThreshold() + "")));
                }
            }

            // When the config request fails, the share area is hidden, but the statistics are
            // still drawn from onRequestEnd.
            @Override
            public void onFailure2(ApiResultException exception) {
                if(mShareLayout == null){
                    return;
                }
                mShareLayout.setVisibility(View.GONE);
            }

            // The statistics are drawn here, at the end of the config request, so both halves of
            // the screen update in the same pass and the spinner stops afterwards.
            @Override
            public void onRequestEnd() {
                initData();
                if(mSwipeRefreshLayout != null){
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        };
        request.enqueue(callback);
    }

    /**
     * Renders mCountRewardVO into the views. It returns without changes when no statistics have
     * loaded yet or the fragment is not added, since getString and the views need an attached
     * fragment.
     */
    private void initData() {
        if(mCountRewardVO == null){
            return;
        }
        if(!isAdded()){
            return;
        }

        mHighestScoreTv.setText(String.valueOf(mCountRewardVO.getMaxTimes()));

        mTriangleImg.setVisibility(View.VISIBLE);
        mScoreJoinExplainTv.setVisibility(View.VISIBLE);
        // The lottery threshold arrives as a string and must parse as a decimal int. It sets the
        // circle's maximum before startAnimation sets the progress.
        mCircleProgressView.setMaxProgress(Integer.parseInt(mCountRewardVO.getLotteryThresHold()));
        // Example: with a threshold of "10" and getMyTimes 4, 10 > 4, so the top background is
        // hidden and the explanation names "10". With getMyTimes 10 the condition is false, so the
        // background shows and the joined message is used.
        if (Integer.parseInt(mCountRewardVO.getLotteryThresHold()) > mCountRewardVO.getMyTimes()) {
            mCountAwardTopBgImg.setVisibility(View.INVISIBLE);
            mScoreJoinExplainTv.setText(String.format(getString(R.string.score_join_explain), mCountRewardVO.getLotteryThresHold()));
        } else {
            mCountAwardTopBgImg.setVisibility(View.VISIBLE);
            mScoreJoinExplainTv.setText(R.string.success_join_explain);
        }

        startAnimation();

        // The draw time is shown as hours and minutes only, so the label does not show which day
        // the draw falls on.
        mNextDrawingTimeTv.setText(String.format(getString(R.string.next_draw_time),
                DateUtil.formatTimeMillis("HH:mm", mCountRewardVO.getLotteryTime())));

        // The two winner blocks are filled the same way: phone number, number of draws joined, and
        // the award followed by a space and its unit, such as "50" and "pts" giving "50 pts".
        CountRewardVO.ScorePrizeBean scorePrizeBean = mCountRewardVO.getScorePrize();
        if(scorePrizeBean != null){
            mScorePrizeWinnerLayout.setVisibility(View.VISIBLE);

            mScorePrizeWinnerNumberTv.setText(scorePrizeBean.getPhoneNum());
            mScorePrizeWinnerCountTv.setText(String.format(getString(R.string.draws_joined_count), scorePrizeBean.getTimes()));

            String value = scorePrizeBean.getAward() + " " + scorePrizeBean.getUnit();
            mScorePrizeWinnerAwardTv.setText(String.format(getString(R.string.prize_amount), value));
        }else{
            mScorePrizeWinnerLayout.setVisibility(View.GONE);
        }

        CountRewardVO.LuckyScoreBean luckyScoreBean = mCountRewardVO.getLuckyScore();
        if(luckyScoreBean != null){
            mLuckyScoreWinnerLayout.setVisibility(View.VISIBLE);

            mLuckyScoreWinnerNumberTv.setText(luckyScoreBean.getPhoneNum());
            mLuckyScoreWinnerCountTv.setText(String.format(getString(R.string.draws_joined_count), luckyScoreBean.getTimes()));

            String value = luckyScoreBean.getAward() + " " + luckyScoreBean.getUnit();
            mLuckyScoreWinnerAwardTv.setText(String.format(getString(R.string.prize_amount), value));
        }else{
            mLuckyScoreWinnerLayout.setVisibility(View.GONE);
        }

        // The whole last-draw section is hidden only when neither winner is present. If either one
        // exists, the section shows and the missing block stays GONE.
        if(scorePrizeBean == null && luckyScoreBean == null){
            mLastDrawWinLayout.setVisibility(View.GONE);
        }else{
            mLastDrawWinLayout.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onRefresh() {
        fetchData();
    }

    /**
     * Moves the circle to the current count. It does nothing until both the statistics and the
     * view exist.
     */
    void startAnimation() {
        if(mCountRewardVO == null){
            return;
        }
        if(mCircleProgressView == null){
            return;
        }
        mCircleProgressView.setProgress(mCountRewardVO.getMyTimes());
    }

    /**
     * Starts the intent from the given fragment and ignores a null intent. It is static, so it
     * needs an explicit fragment argument, and openLink passes this.
     */
    public static void startActivitySafely(Fragment fragment, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        fragment.startActivity(intent);
    }
}
