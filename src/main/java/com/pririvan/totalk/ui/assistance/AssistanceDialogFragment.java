/*
 * Shows a friend-assistance popup whose content and main button depend on a PreAssistVO parsed
 * from the arguments, then carries the user through assisting, watching a reward ad, or leaving
 * for other activities. onCreateDialog sizes the window and hands off to initView, which fills the
 * views and stores a string tag on mAssistanceLayout. onClick reads that tag to pick the next
 * step: "1" shows the ad, "2" posts the assist request, "3" fetches activities and navigates, and
 * any other value just closes. assistance() and the ad callback both end in showResultDialog,
 * which rewrites the tag so the same button then acts as the result's OK. mContext, mAnimContainer
 * and mValueAnimator are shared across these steps.
 */
package com.pririvan.totalk.ui.assistance;

import AdListenerHolder.AdListener;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pririvan.tkmob.core.util.TkMobUtils;
import com.pririvan.tkmob.RewardAd;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.ui.me.VIPDialogFragment;
import com.pririvan.totalk.util.SpringAnimUtils;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.util.VoParser;
import com.pririvan.totalk.view.LoadingDialog;
import com.pririvan.totalk.vo.PreAssistVO;

import java.io.IOException;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 *
 * 活动助力弹框
 *
 */
public class AssistanceDialogFragment extends DialogFragment implements DialogInterface.OnKeyListener, View.OnClickListener {

    /**
     * Used both as the fragment-manager tag that show() checks for duplicates and as the log
     * prefix.
     */
    private static final String TAG = "AssistanceDialogFragment";

    /**
     * 活动 id
     */
    public static final String BUNDLE_ACTIVITY_ID = "activity_id";

    /**
     * Holds a JSON string that initView parses into a PreAssistVO; if parsing yields null, the
     * dialog dismisses itself.
     */
    public static final String BUNDLE_ACTIVITY_ASSISTANCE_DATA = "activity_assistance";

    /**
     * Set in onAttach and cast to Activity or AppCompatActivity for dialog creation, ad calls and
     * opening the VIP dialog, so the host must be an AppCompatActivity.
     */
    private Context mContext;

    private ImageView mCloseImg;

    private ImageView mTopImg;

    private View mAnimContainer;

    private LinearLayout mResultLayout;

    private TextView mResultTitle;

    private TextView mResultContentTv1;

    private TextView mResultContentTv2;

    private RelativeLayout mAssistanceLayout;

    private TextView mAssistanceBtn;

    private TextView mAssistanceJoinVip;

    private ImageView mVipTagImg;

    private TextView mAssistanceTv;

    private LoadingDialog mProgress;

    /**
     * Set to false before the ad-ready check and to true when the ad closes, so a late ready
     * callback cannot turn the button back into "watch ad" after the ad has been watched.
     */
    private boolean sIsAdWatched = false;

    // 动画
    private ValueAnimator mValueAnimator;

    /**
     * The null checks make this a no-op if the views were never built or the arguments are gone.
     */
    private void assistance() {
        Bundle arguments = getArguments();
        if (mAnimContainer == null || arguments == null) {
            return;
        }
        // The TreeMap keeps the parameters sorted by key before they are handed to
        // setSecurityParams.
        showProgress();
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("activityId", arguments.getString(BUNDLE_ACTIVITY_ID));

        ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getAssistActivityUrl())
                .setSecurityParams(params)
                .enqueue(new Callback() {
                    // OkHttp runs these callbacks off the main thread, so the view updates are
                    // posted back to the UI thread.
                    @Override
                    public void onFailure(Call call, IOException e) {
                        dismissProgress();
                        TkMobUtils.runOnUiThread(()
                                -> showResultDialog(false));
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        // The status is read and the response closed before posting, so the lambda
                        // only captures the boolean. Any non-2xx status counts as a failure.
                        dismissProgress();
                        boolean success = response.isSuccessful();
                        response.close();
                        TkMobUtils.runOnUiThread(()
                                -> showResultDialog(success));
                    }
                });
    }

    /**
     * Plays the container's scale-out animation and dismisses through SpringAnimUtils instead of
     * dismissing at once. It does nothing if initView never found the container.
     */
    private void dismissDialog() {
        if (mAnimContainer == null) {
            return;
        }
        SpringAnimUtils.scaleOutAndDismiss(mAnimContainer, this);
    }

    /**
     * Reached through tag "3". onRequestEnd closes the progress and the dialog whatever the
     * outcome, so a failure only shows a toast and the popup still goes away.
     */
    private void fetchUserActivities() {
        ApiHelper.fetchUserActivities(new ResultCallback()
        {
            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onSuccess(String str) {
                PtClubFragment.goToFreePt();
            }

            @Override
            public void onFailure2(ApiResultException e) {
                ToastUtils.showShort(e.getMessage());
            }

            @Override
            public void onRequestEnd() {
                dismissProgress();
                dismissDialog();
            }
        });
    }

    /**
     * Tags written here: "-1" until the data is read, "2" when a VIP or new user can assist
     * directly, "1" when an ad is ready, "0" while an ad loads, and "3" when assisting is not
     * possible. Tags "-1" and "0" reach the default branch in onClick, which only closes.
     */
    private void initView(Dialog dialog, Bundle bundle) {
        mCloseImg = dialog.findViewById(R.id.iv_close);
        mTopImg = dialog.findViewById(R.id.spread_won_top_img);
        mAnimContainer = dialog.findViewById(R.id.anim_container);
        mAssistanceTv = dialog.findViewById(R.id.assistance_content);

        // 助力结果
        mResultLayout = dialog.findViewById(R.id.assistance_dialog_result_layout);
        mResultTitle = dialog.findViewById(R.id.assistance_dialog_result_title);
        mResultContentTv1 = dialog.findViewById(R.id.assistance_dialog_result_content1);
        mResultContentTv2 = dialog.findViewById(R.id.assistance_dialog_result_content2);

        // 助力按钮
        mAssistanceLayout = dialog.findViewById(R.id.assistance_btn_layout);
        mAssistanceBtn = dialog.findViewById(R.id.assistance_tv);
        mVipTagImg = dialog.findViewById(R.id.assistance_vip_tag);

        mAssistanceJoinVip = dialog.findViewById(R.id.assistance_dialog_vip);
        TextView adLoadingTv = dialog.findViewById(R.id.assistance_ad_loading);

        mAssistanceLayout.setOnClickListener(this);
        mAssistanceJoinVip.setOnClickListener(this);
        mCloseImg.setOnClickListener(this);

        // 初始化值
        mAssistanceLayout.setTag("-1");

        // 解析数据
        PreAssistVO vo = VoParser.parseJson(bundle.getString(BUNDLE_ACTIVITY_ASSISTANCE_DATA),
                PreAssistVO.class);
        // Returning here leaves the tag at "-1" and starts no animation.
        if (vo == null) {
            dismiss();
            return;
        }

        // Only the exact string "Y" enables assisting. Any other value, including null, falls
        // through to the "cannot assist" layout.
        if (TextUtils.equals(vo.getCanAssist(), "Y")) {
            // 能够助力，1. 是 VIP；2. 是新用户；3. 非VIP，则加载广告
            mTopImg.setBackgroundResource(R.drawable.ic_assistance_go);

            mAssistanceTv.setVisibility(View.VISIBLE);

            mResultLayout.setVisibility(View.GONE);

            mAssistanceTv.setText(String.format(getString(R.string.assistance_friend), vo.getPhoneNum()));

            if (TextUtils.equals(vo.getIsVip(), "Y")) {
                mAssistanceBtn.setText(R.string.assistance_i_will);
                mAssistanceLayout.setEnabled(true);
                mAssistanceJoinVip.setVisibility(View.GONE);
                mVipTagImg.setVisibility(View.VISIBLE);
                mAssistanceLayout.setTag("2");
            } else if (TextUtils.equals(vo.getIsNew(), "Y")) {
                mAssistanceBtn.setText(R.string.assistance_i_will);
                mAssistanceLayout.setEnabled(true);
                mAssistanceLayout.setTag("2");
            } else {
                // Reward-ad path. checkAdReady reports whether an ad is ready now and also takes a
                // callback for when one becomes ready, so both branches below set the button
                // state.
                sIsAdWatched = false;
                // The callback first stops the loading animation, then does nothing more if the ad
                // has already been watched. Otherwise it makes the button the watch-ad button with
                // tag "1".
                boolean isAdReady = RewardAd.getInstance().checkAdReady((Activity) mContext, ()
                        -> {
                            AppLog.debug(TAG + ", sIsAdWatched: " + sIsAdWatched);
                            // 停止广告加载动画
                            if (mValueAnimator != null) {
                                mValueAnimator.cancel();
                                mValueAnimator = null;
                            }
                            if (sIsAdWatched) {
                                return;
                            }
                            // 广告资源准备成功
                            adLoadingTv.setVisibility(View.GONE);
                            mAssistanceLayout.setEnabled(true);
                            mAssistanceBtn.setText(R.string.assistance_watch_ad);
                            mAssistanceLayout.setTag("1");
                        });
                if (isAdReady) {
                    mAssistanceLayout.setEnabled(true);
                    mAssistanceBtn.setText(R.string.assistance_watch_ad);
                    mAssistanceLayout.setTag("1");
                } else {
                    // While loading, the button is disabled and tagged "0", so a tap before the
                    // ready callback cannot start an ad.
                    mAssistanceLayout.setTag("0");
                    mAssistanceLayout.setEnabled(false);
                    mAssistanceBtn.setText(R.string.assistance_ad_loading);
                    // 广告加载动画
                    adLoadingTv.setVisibility(View.VISIBLE);
                    String[] src = new String[]{
                            " ", " . ", " . . ", " . . . ",
                    };
                    // ofInt(0, 4) can reach 4, and the modulo maps it back to 0. Over each
                    // one-second cycle the dots step through 0, 1, 2, 3, then wrap, for example
                    // value 4 gives " ".
                    mValueAnimator = ValueAnimator.ofInt(0, src.length);
                    mValueAnimator.setDuration(1000L);
                    // Keeps running until the ready lambda cancels it or the dialog is dismissed.
                    mValueAnimator.setRepeatCount(ValueAnimator.INFINITE);
                    mValueAnimator.addUpdateListener(animation ->
                            adLoadingTv.setText(src[(int) animation.getAnimatedValue() % src.length]));
                    mValueAnimator.start();
                }
            }
        } else {
            // 不能助力
            mTopImg.setBackgroundResource(R.drawable.ic_assistance_failed);
            // Cannot-assist branch. The result layout shows the "used up" text, and tag "3" makes
            // the button lead to other activities.
            mAssistanceTv.setVisibility(View.GONE);

            // 显示结果
            mResultLayout.setVisibility(View.VISIBLE);
            mAssistanceJoinVip.setVisibility(View.GONE);
            // Result 设置
            mResultTitle.setText(R.string.assistance_oops);
            mResultContentTv1.setText(R.string.assistance_used);
            mResultContentTv2.setText((R.string.assistance_come_back));
            mResultContentTv1.setTextColor(getResources().getColor(R.color.color_915252));
            mResultContentTv2.setTextColor(getResources().getColor(R.color.color_915252));

            mAssistanceBtn.setText(R.string.assistance_other_activities);
            mAssistanceLayout.setEnabled(true);
            mAssistanceLayout.setTag("3");
        }

        // 显示动画
        TkMobUtils.runDelayed(()
                -> SpringAnimUtils.startAnim(mAnimContainer), 100L);
    }

    /**
     * Returns without doing anything if either argument is null or a fragment with this TAG is
     * already attached, which prevents stacked popups. commitAllowingStateLoss lets this run after
     * state has been saved, and any exception is only logged.
     */
    public static void show(FragmentManager fragmentManager, Bundle bundle) {
        if (fragmentManager == null || bundle == null) {
            return;
        }
        if (fragmentManager.findFragmentByTag(TAG) != null) {
            return;
        }
        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            final Fragment fragment = new AssistanceDialogFragment();
            fragment.setArguments(bundle);
            transaction.add(fragment, TAG);
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            AppLog.error(TAG + ", " + e.getMessage());
        }
    }

    /**
     * @param success true 助力成功；false 助力失败（助力失败或广告验证失败）
     */
    private void showResultDialog(boolean success) {
        if (mAnimContainer == null) {
            return;
        }

        mAnimContainer.setVisibility(View.GONE);
        mAssistanceLayout.setEnabled(true);

        mResultLayout.setVisibility(View.VISIBLE);
        mVipTagImg.setVisibility(View.GONE);
        mAssistanceTv.setVisibility(View.GONE);
        mResultContentTv2.setVisibility(View.GONE);

        mAssistanceJoinVip.setVisibility(View.GONE);

        if (success) {
            mTopImg.setBackgroundResource(R.drawable.ic_assistance_success);
            mAssistanceBtn.setText(R.string.ok);
            mResultTitle.setText(R.string.assistance_success);
            mResultContentTv1.setText(R.string.assistance_success_content);
            // Tag "3" makes OK go through fetchUserActivities, which navigates and closes.
            mAssistanceLayout.setTag("3");
        } else {
            // On failure the close icon is hidden and tag "4" falls to onClick's default branch,
            // so OK is the only way out and it just closes.
            mCloseImg.setVisibility(View.GONE);
            mTopImg.setBackgroundResource(R.drawable.ic_assistance_failed);
            mAssistanceBtn.setText(R.string.ok);
            mResultTitle.setText(R.string.assistance_failed);
            mResultContentTv1.setText(R.string.assistance_try_again_later);
            mAssistanceLayout.setTag("4");
        }

        TkMobUtils.runDelayed(()
                -> SpringAnimUtils.showAnimation(mAnimContainer), 100L);
    }

    /**
     * Does nothing when mProgress is null. Exceptions from dismiss are logged rather than thrown.
     */
    public void dismissProgress() {
        if (mProgress != null) {
            try {
                mProgress.dismiss();
            } catch (Exception ee) {
                AppLog.error("baseFragment dismiss dialog: " + ee.getMessage());
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    /**
     * Stops the endless loading animation so it does not keep updating a dismissed view.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
            mValueAnimator = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_close:{
                dismissDialog();
            }
            break;
            case R.id.assistance_btn_layout:{
                // The button is disabled right away so repeated taps cannot start a second request
                // or ad. showResultDialog or the ad-ready callback enables it again.
                if (mAssistanceLayout.getTag() == null) return;
                mAssistanceLayout.setEnabled(false);

                // 获取 tag
                String tag = (String) mAssistanceLayout.getTag();
                AppLog.debug("AssistanceLayout, tag: " + tag);
                switch (tag) {
                    case "1": {
                        // 广告
                        // 观看广告
                        RewardAd rewardAd = RewardAd.getInstance();
                        rewardAd.showAd((Activity) mContext, new AdListener() {
                            @Override
                            public void onAdClose(boolean isReward, boolean watchReportSuccess) {
                                // Setting this flag before branching keeps any later ready
                                // callback from re-arming the button.
                                sIsAdWatched = true;
                                // The assist request is sent only when the ad gave a reward and
                                // the watch report succeeded. Otherwise the failure result is
                                // shown without contacting the server.
                                if (isReward && watchReportSuccess) {
                                    assistance();
                                } else {
                                    showResultDialog(false);
                                }
                            }

                            @Override
                            public void onRequestAd() {
                                // Asks the ad component to load another ad source for the host
                                // activity.
                                RewardAd.getInstance().fetchAdSource((Activity) mContext);
                            }
                        });
                    }
                    break;
                    case "2": {
                        // 助力
                        assistance();
                    }
                    break;
                    case "3": {
                        // 关闭窗口,并跳转到活动页面
                        fetchUserActivities();
                    }
                    break;
                    // Covers tags "-1", "0" and "4".
                    default: {
                        dismissDialog();
                    }
                    break;
                }
            }
            break;
            case R.id.assistance_dialog_vip: {
                // 活动进入 VIP 页面
                dismissDialog();
                // The popup starts closing before the VIP dialog is shown on the host activity's
                // support fragment manager.
                VIPDialogFragment.show(((AppCompatActivity) mContext).getSupportFragmentManager());
            }
            break;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // When there are no arguments the dialog is returned empty and dismissed, and initView
        // never runs, so the view fields stay null and the null guards elsewhere return early.
        Dialog dialog = new Dialog(mContext, R.style.DialogFragmentTheme);
        Bundle arguments = getArguments();
        if (arguments == null) {
            dismiss();
            return dialog;
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.assistance_dialog_layout);
        dialog.setOnKeyListener(this);
        Window window = dialog.getWindow();
        if (window != null && getActivity() != null) {
            window.setBackgroundDrawable(ContextCompat.getDrawable(mContext, android.R.color.transparent));
            // 高度与 Activity 可见区域一致
            Rect rect = new Rect();
            ((Activity) mContext).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            // A height of 0 means the visible frame was not measured yet, so the window falls back
            // to MATCH_PARENT. The dim amount is set to 0 so nothing behind the dialog is
            // darkened.
            int height = rect.height();
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : height);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.dimAmount = 0f;
            window.setAttributes(layoutParams);
        }
        initView(dialog, arguments);
        return dialog;
    }

    /**
     * Returns early when mProgress is already showing. Exceptions from show are logged rather than
     * thrown.
     */
    public void showProgress() {
        if (mProgress != null && mProgress.isShowing()) return;
        try {
            if (mProgress != null) {
                mProgress.show();
            }
        } catch (Exception ee) {
            AppLog.error("baseFragment showDialog dialog: " + ee.getMessage());
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Consuming every back-key event keeps the back button from dismissing the popup, so only
        // the dialog's own buttons can close it.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            return true;
        }
        return false;
    }
}
