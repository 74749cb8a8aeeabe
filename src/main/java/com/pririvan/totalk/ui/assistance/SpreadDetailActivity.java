/*
 * Shows one spread activity's details from a SpreadDetailVO passed as JSON in the intent, and
 * keeps them current by fetching again. onCreate parses the extra, builds the views and the
 * three-page pager in initView, then initData maps the VO status to the countdown, labels and
 * button state and fills the winner and energy lists. Pull-to-refresh, the end of the countdown, a
 * successful withdraw and a reported share all call fetchSpreadActivity, which replaces mVO and
 * reruns initData. The copy button's tag, set by initData, makes onClick either share the text or
 * request a withdraw.
 */
package com.pririvan.totalk.ui.assistance;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.pririvan.totalk.AppLifeObserver;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.util.ClipboardAssistance;
import com.pririvan.totalk.util.ShareHelper;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.util.VoParser;
import com.pririvan.totalk.view.CountDownTimeTextView;
import com.pririvan.totalk.vo.SpreadDetailVO;
import com.google.android.material.tabs.TabLayout;

import java.util.Objects;
import java.util.TreeMap;

public class SpreadDetailActivity extends BaseActivity implements View.OnClickListener,
        CountDownTimeTextView.OnCountDownFinishListener, SwipeRefreshLayout.OnRefreshListener, View.OnTouchListener {

    /**
     * Intent extra key for the VO JSON; initData also uses it as the argument key when passing the
     * reward and assist lists to the list fragments.
     */
    public static String DATA = "data";
    /**
     * Boolean intent extra; when true, onCreate opens SpreadWonDialogFragment with isActive true
     * and the current point plus unit.
     */
    public static String SHOW_CREATE_DIALOG = "show_create_dialog";
    /**
     * Request code given to ShareHelper both here and by SpreadIncreasedDialogFragment, so
     * onActivityResult sees either share by matching this value.
     */
    public static int SHARE_REQUESTCODE_CODE = 157;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView mSpreadDetailAmount;
    private CountDownTimeTextView mSpreadDetailDownTv;
    private TextView mSpreadDetailAfter1Tv;
    private TextView mSpreadDetailAfter2Tv;
    private Button mSpreadDetailCopyBtn;
    private TextView mSpreadDetailDescTv;
    private TabLayout mTabLayout;
    private EnergyListFragment mClickForceListFragment;
    private WinnerListFragment mWinnerListFragment;
    private SpreadTipsFragment mSpreadTipsFragment;

    /**
     * Current activity data. It is replaced on each successful fetch, and every callback and
     * handler checks it for null before use.
     */
    private SpreadDetailVO mVO;

    /**
     * A fetch finished after the state was saved; initData runs again once the screen resumes.
     */
    private boolean mPendingInitData;

    /**
     * 页面停止时应用是否仍在前台；分享返回后仅在离开过前台时上报
     */
    private boolean sIsCurrentRunningForeground = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spread_detail);
        setStatusBarColor(getResources().getColor(R.color.color_fb2341));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0f);
        }
        Intent intent = getIntent();
        mVO = VoParser.parseJson(intent.getStringExtra(DATA), SpreadDetailVO.class);
        // When parsing yields null the screen finishes before initView runs, so the views stay
        // null; onDestroy checks the countdown view for null because of this path.
        if (mVO == null) {
            finish();
            AppLog.warn("SpreadDetailActivity, vo is null");
            return;
        }

        // The dialog is added to the fragment manager before initView, and its point text joins
        // the current point and unit with a space.
        if (intent.getBooleanExtra(SHOW_CREATE_DIALOG, false)) {
            Bundle bundle = new Bundle();
            bundle.putString("point", mVO.getCurrentPoint() + " " + mVO.getUnit());
            bundle.putBoolean("isActive", true);
            bundle.putString("copyText", mVO.getText());
            SpreadWonDialogFragment.show(getSupportFragmentManager(), bundle);
        }
        initView();
        initData();
    }

    private void initData() {
        if (mVO == null) {
            return;
        }

        // The amount has no space between number and unit, for example current point "12.5" and
        // unit "pt" give "12.5pt", unlike the dialogs, which insert a space.
        String amount = mVO.getCurrentPoint() + mVO.getUnit();
        mSpreadDetailAmount.setText(amount);
        // Tag "-1" is the default, so onClick does nothing unless a case sets "1" (share, ACTIVE)
        // or "2" (withdraw, WAIT_FOR_RECEIVE); CANCELED and COMPLETE_EXPIRED keep "-1" and disable
        // the button.
        mSpreadDetailCopyBtn.setTag("-1");
        switch (mVO.getStatus()) {
            case "ACTIVE":
                mSpreadDetailDescTv.setVisibility(View.VISIBLE);
                mSpreadDetailDownTv.setVisibility(View.VISIBLE);
                // Counts down to the activity deadline; this activity is the finish listener, so
                // reaching zero calls onCountDownFinish and fetches the new state.
                mSpreadDetailDownTv.setTime(mVO.getDeadTime(), false, this);
                mSpreadDetailAfter1Tv.setText(R.string.after);
                mSpreadDetailAfter2Tv.setText(String.format(getString(R.string.you_will_vanish), mVO.getUnit()));
                mSpreadDetailCopyBtn.setEnabled(true);
                mSpreadDetailCopyBtn.setText(R.string.share_to_friends);
                mSpreadDetailDescTv.setText(String.format(getString(R.string.withdraw_wallet), mVO.getMaxPoint() + mVO.getUnit()));
                mSpreadDetailCopyBtn.setTag("1");
                break;
            case "CANCELED":
                mSpreadDetailDescTv.setVisibility(View.VISIBLE);
                mSpreadDetailDownTv.setVisibility(View.GONE);
                mSpreadDetailAfter2Tv.setVisibility(View.GONE);
                mSpreadDetailDescTv.setText(String.format(getString(R.string.withdraw_wallet), mVO.getMaxPoint() + mVO.getUnit()));
                mSpreadDetailCopyBtn.setEnabled(false);
                mSpreadDetailCopyBtn.setText(R.string.share_to_friends);
                mSpreadDetailAfter1Tv.setText(R.string.expired);
                break;
            case "WAIT_FOR_RECEIVE":
                mSpreadDetailDescTv.setVisibility(View.INVISIBLE);
                mSpreadDetailDownTv.setVisibility(View.VISIBLE);
                // While waiting for receipt the countdown targets the receive deadline instead,
                // and the text names the max point with a space before the unit.
                mSpreadDetailDownTv.setTime(mVO.getReceiveDeadTime(), false, this);
                mSpreadDetailAfter1Tv.setText(R.string.after);
                mSpreadDetailAfter2Tv.setText(String.format(getString(R.string.you_will_vanish), mVO.getMaxPoint() + " " + mVO.getUnit()));
                mSpreadDetailCopyBtn.setEnabled(true);
                mSpreadDetailCopyBtn.setText(R.string.withdraw);
                mSpreadDetailCopyBtn.setTag("2");
                break;
            case "COMPLETE_EXPIRED":
                mSpreadDetailDescTv.setVisibility(View.INVISIBLE);
                mSpreadDetailDescTv.setVisibility(View.VISIBLE);
                mSpreadDetailAfter2Tv.setVisibility(View.GONE);
                mSpreadDetailDownTv.setVisibility(View.GONE);
                mSpreadDetailCopyBtn.setEnabled(false);
                mSpreadDetailCopyBtn.setText(R.string.withdraw);
                mSpreadDetailAfter1Tv.setText(R.string.expired);
                break;
            // An unknown status leaves the views as they were, apart from the amount and the "-1"
            // tag.
            default:
        }

        // Returning here also skips the tab titles and the increased-points dialog, so both need
        // the statistic to be present.
        if (mVO.getStatistic() == null) {
            AppLog.warn("SpreadDetailActivity, Statistic vo is null");
            return;
        }

        Bundle bundle = new Bundle();
        // The rewards go to the fragment twice: serialized as JSON under DATA in its arguments,
        // and as the list itself through setData.
        bundle.putString(SpreadDetailActivity.DATA, JSON.toJSONString(mVO.getStatistic().getRewards()));
        mWinnerListFragment.setArguments(bundle);
        mWinnerListFragment.setData(mVO.getStatistic().getRewards());

        bundle = new Bundle();
        bundle.putString(SpreadDetailActivity.DATA, JSON.toJSONString(mVO.getStatistic().getAssists()));
        mClickForceListFragment.setArguments(bundle);
        mClickForceListFragment.setData(mVO.getStatistic().getAssists());

        int[] titlesResIds = new int[]{
                R.string.win_list,
                R.string.energy_list,
                R.string.tips
        };
        // The count of 3 matches the adapter's getCount; requireNonNull throws if a tab is
        // missing. Titles come only from here, since the adapter defines no page titles.
        for (int i = 0; i < 3; i++) {
            Objects.requireNonNull(mTabLayout.getTabAt(i)).setText(titlesResIds[i]);
        }

        // A non-empty increase opens the increase dialog; its show method returns early while a
        // dialog with its tag exists, so repeated fetches do not stack dialogs.
        if (!TextUtils.isEmpty(mVO.getIncreasedPoint())) {
            bundle = new Bundle();
            bundle.putString("increasedPoint", mVO.getIncreasedPoint());
            bundle.putString("unit", mVO.getUnit());
            bundle.putString("currentPoint", mVO.getCurrentPoint());
            bundle.putString("copyText", mVO.getText());
            SpreadIncreasedDialogFragment.show(getSupportFragmentManager(), bundle);
        }
    }

    /**
     * The list fragments are taken from the fragment manager when it restored them, the others are
     * created here. The adapter returns these same instances, so initData can write to them
     * directly.
     */
    private void initView() {
        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        mSpreadDetailAmount = findViewById(R.id.spread_detail_amount);
        mSpreadDetailDownTv = findViewById(R.id.spread_detail_down_tv);
        mSpreadDetailAfter1Tv = findViewById(R.id.spread_detail_after1_tv);
        mSpreadDetailAfter2Tv = findViewById(R.id.spread_detail_after2_tv);
        mSpreadDetailCopyBtn = findViewById(R.id.spread_detail_copy_btn);
        mSpreadDetailDescTv = findViewById(R.id.spread_detail_desc_tv);
        mTabLayout = findViewById(R.id.tabs);
        ViewPager mViewPager = findViewById(R.id.container);
        // The pager's touch listener turns pull-to-refresh off during page drags (see onTouch).
        mViewPager.setOnTouchListener(this);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.color_ff492f, R.color.color_ff492f);
        mTabLayout.setupWithViewPager(mViewPager);
        // A limit of 2 keeps all three pages alive, so initData can write to the list fragments
        // even when their page is not on screen.
        mViewPager.setOffscreenPageLimit(2);
        SpreadPagerAdapter pagerAdapter = new SpreadPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT);
        // FragmentPagerAdapter tags each page it adds as "android:switcher:<pager id>:<position>",
        // so this finds the winner fragment restored at position 0.
        Fragment restoredWinner = getSupportFragmentManager().findFragmentByTag("android:switcher:" + mViewPager.getId() + ":0");
        mWinnerListFragment = restoredWinner instanceof WinnerListFragment ? (WinnerListFragment) restoredWinner : new WinnerListFragment();
        Fragment restoredEnergy = getSupportFragmentManager().findFragmentByTag("android:switcher:" + mViewPager.getId() + ":1");
        mClickForceListFragment = restoredEnergy instanceof EnergyListFragment ? (EnergyListFragment) restoredEnergy : new EnergyListFragment();
        mSpreadTipsFragment = new SpreadTipsFragment();
        // The adapter is attached only after the fragment fields are assigned, because getItem
        // returns those fields.
        mViewPager.setAdapter(pagerAdapter);
        mSpreadDetailCopyBtn.setOnClickListener(this);
        // The screen opens on the tips page at position 2.
        mViewPager.setCurrentItem(2);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_rules, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_rule) {
            // The rules item opens the assist rules URL in a web view.
            ApiHelper.openWebView(this, ApiUrls.getAssistRulesUrl());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.spread_detail_copy_btn:
                if (mVO == null) {
                    return;
                }
                Object tag = v.getTag();
                // The share path copies the text to the clipboard first, then starts sharing with
                // SHARE_REQUESTCODE_CODE so the result comes back to onActivityResult.
                if ("1".equals(tag)) {
                    ClipboardAssistance.copyToClipboard(this, mVO.getText());
                    ToastUtils.showResId(R.string.message_for_sharing_copied);
                    new ShareHelper.Builder(this)
                            .setContentType("text/plain")
                            .setTextContent(mVO.getText())
                            .setRequestCode(SHARE_REQUESTCODE_CODE)
                            .build()
                            .share();
                } else if ("2".equals(tag)) {
                    // The withdraw request; on success it shows the won dialog and fetches the
                    // activity again.
                    fetchSpreadReceive(mVO.getId());
                }

                break;
            default:
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mSpreadDetailDownTv != null) {
            // Stops the timer so it cannot call onCountDownFinish after the activity is gone.
            mSpreadDetailDownTv.cancel();
        }
    }

    @Override
    public void onCountDownFinish() {
        if (mVO == null) {
            return;
        }
        // Once the deadline passes, the fetch brings the new status from the server, and initData
        // updates the views.
        fetchSpreadActivity(mVO.getId());
    }

    @Override
    public void onRefresh() {
        if (mVO == null) {
            return;
        }
        // The refresh spinner is stopped in the fetch's onRequestEnd.
        fetchSpreadActivity(mVO.getId());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A report needs the flag to be false (set in onStop from the app-wide foreground state),
        // the share request code and a VO that allows base points; resultCode is not checked.
        if (!sIsCurrentRunningForeground) {
            if (requestCode == SHARE_REQUESTCODE_CODE) {
                if (mVO != null) {
                    if (mVO.isCanBasePoint()) {
                        upCopyAndShare(mVO.getId());
                        // Setting the flag back to true stops further results from reporting again
                        // until the next onStop reads the app-wide state.
                        sIsCurrentRunningForeground = true;
                        return;
                    }
                }
            }
        }
    }

    /**
     * 分享成功之后  上报
     */
    private void upCopyAndShare(String activityId) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("activityId", activityId);
        // On success it fetches the activity, whose onRequestEnd closes the progress opened in
        // onStart; on failure it only closes the progress, with no message.
        ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getSpreadBasePointUrl())
                .setParams(params)
                .enqueue(new ResultCallback() {
                    @Override
                    public void onStart() {
                        showProgress();
                    }

                    @Override
                    public void onFailure2(ApiResultException e) {
                        dismissProgress();
                    }

                    @Override
                    public void onSuccess(String data) {
                        fetchSpreadActivity(activityId);
                    }
                });
    }

    /**
     * 领取红包 bonus
     */
    private void fetchSpreadReceive(String activityId) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("activityId", activityId);
        ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getSpreadReceiveUrl())
                .setParams(params)
                .enqueue(new ResultCallback() {
                    @Override
                    public void onStart() {
                        showProgress();
                    }

                    @Override
                    public void onFailure2(ApiResultException e) {
                        // The server's error message is shown; progress and the spinner are
                        // cleared in onRequestEnd.
                        ToastUtils.showShort(e.getMessage());
                    }

                    @Override
                    public void onSuccess(String data) {
                        Bundle bundle = new Bundle();
                        // The won dialog reads the max point from the VO held when the response
                        // arrives, before the fetch below replaces it.
                        bundle.putString("point", mVO.getMaxPoint() + " " + mVO.getUnit());
                        bundle.putBoolean("isActive", false);
                        SpreadWonDialogFragment.show(getSupportFragmentManager(), bundle);
                        fetchSpreadActivity(activityId);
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

    /**
     * 获取活动详情
     */
    private void fetchSpreadActivity(String activityId) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("activityId", activityId);
        ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getSpreadByIdUrl())
                .setParams(params)
                .enqueue(new ResultCallback() {
                    // No onStart, so this request opens no progress of its own; dismissProgress in
                    // onRequestEnd closes one opened by upCopyAndShare or fetchSpreadReceive.
                    @Override
                    public void onFailure2(ApiResultException e) {
                        ToastUtils.showShort(e.getMessage());
                    }

                    @Override
                    public void onSuccess(String data) {
                        // The VO is replaced before the state check, so a deferred initData still
                        // shows the newest data.
                        mVO = VoParser.parseJson(data, SpreadDetailVO.class);
                        // initData calls setArguments on added fragments and shows a dialog, and
                        // the fragment library rejects setArguments once state is saved, so the
                        // update waits for onPostResume.
                        if (getSupportFragmentManager().isStateSaved()) {
                            mPendingInitData = true;
                            return;
                        }
                        initData();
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

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The flag is cleared before initData runs, so one deferred fetch applies only once.
        if (mPendingInitData) {
            mPendingInitData = false;
            initData();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Records the app-wide foreground state at the moment this screen stops; onActivityResult
        // reads it when the share returns.
        sIsCurrentRunningForeground = AppLifeObserver.sIsCurrentRunningForeground;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                break;
            case MotionEvent.ACTION_MOVE:
                // While the pager is being dragged, pull-to-refresh is turned off so a drag with
                // vertical movement does not start a refresh. UP and CANCEL turn it back on.
                mSwipeRefreshLayout.setEnabled(false);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mSwipeRefreshLayout.setEnabled(true);
                break;
        }
        // Returning false leaves the event to the pager, so paging still works.
        return false;
    }

    /**
     * Returns the activity's own fragment fields by position: 0 winners, 1 energy, 2 tips. Any
     * other position falls to the winner list. FragmentPagerAdapter calls getItem only when no
     * fragment with that position's tag exists.
     */
    private class SpreadPagerAdapter extends FragmentPagerAdapter {
        SpreadPagerAdapter(@NonNull FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 2:
                    return mSpreadTipsFragment;
                case 1:
                    return mClickForceListFragment;
                default:
                    return mWinnerListFragment;
            }
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
