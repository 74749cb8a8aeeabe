/*
 * Asks the user to assist another user, whose id is read from BUNDLE_USER_ID. The action button's
 * mode is stored as a string tag on mAssistanceLayout, and onClick switches on that tag. VIP users
 * can assist at once. Other users must first wait for a reward ad and watch it. Whichever route
 * succeeds, showResultDialog swaps in the result view and assistance() reports onAssist(true)
 * through the AssistCallback set with setHelpInterface. The close icon reports onAssist(false).
 * The dots animation runs while the ad loads; it is cancelled when the ad-ready callback arrives
 * or the dialog is dismissed.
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pririvan.tkmob.RewardAd;
import com.pririvan.tkmob.core.util.TkMobUtils;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.ChatManager;
import com.pririvan.totalk.ui.me.VIPDialogFragment;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.SpringAnimUtils;
import com.pririvan.totalk.view.LoadingDialog;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMUserInfo;
import com.hyphenate.easeui.domain.EaseUser;

import java.util.Locale;
import java.util.Map;

public class WebActivityHelpDialogFragment extends DialogFragment
        implements DialogInterface.OnKeyListener, View.OnClickListener {

    private static final String TAG = "WebActivityHelpDialogFragment";
    public static final String BUNDLE_USER_ID = "user_id";

    private Context mContext;
    private ImageView mCloseImg;
    private ImageView mTopImg;
    private View mAnimContainer;
    private AssistCallback mHelpInterface;
    private LoadingDialog mProgress;
    private TextView mResultTitle;
    private TextView mResultContentTv1;
    private TextView mResultContentTv2;
    private LinearLayout mResultLayout;
    private TextView mAssistanceTv;
    private RelativeLayout mAssistanceLayout;
    private TextView mAssistanceBtn;
    private ImageView mVipTagImg;
    private TextView mAssistanceJoinVip;
    private ValueAnimator mValueAnimator;
    /**
     * Set to true when an ad closes. Checked in the ad-ready callback so that a later ready
     * notification does not switch the result screen back to "watch ad".
     */
    private boolean sIsAdWatched = false;

    public interface AssistCallback{
        void onAssist(boolean success);
    }

    private void assistance(){
        if (mHelpInterface != null){
            mHelpInterface.onAssist(true);
        }
    }

    private void dismissDialog(){
        if (mAnimContainer == null) return;
        SpringAnimUtils.scaleOutAndDismiss(mAnimContainer, this);
    }

    private void initView(Dialog dialog, Bundle bundle){
        mCloseImg = dialog.findViewById(R.id.iv_close);
        mTopImg = dialog.findViewById(R.id.spread_won_top_img);
        mAnimContainer = dialog.findViewById(R.id.anim_container);
        mAssistanceTv = dialog.findViewById(R.id.assistance_content);
        mResultLayout = dialog.findViewById(R.id.assistance_dialog_result_layout);
        mResultTitle = dialog.findViewById(R.id.assistance_dialog_result_title);
        mResultContentTv1 = dialog.findViewById(R.id.assistance_dialog_result_content1);
        mResultContentTv2 = dialog.findViewById(R.id.assistance_dialog_result_content2);
        mAssistanceLayout = dialog.findViewById(R.id.assistance_btn_layout);
        mAssistanceBtn = dialog.findViewById(R.id.assistance_tv);
        mVipTagImg = dialog.findViewById(R.id.assistance_vip_tag);
        mAssistanceJoinVip = dialog.findViewById(R.id.assistance_dialog_vip);
        TextView adLoadingTv = dialog.findViewById(R.id.assistance_ad_loading);
        mAssistanceLayout.setOnClickListener(this);
        mAssistanceJoinVip.setOnClickListener(this);
        mCloseImg.setOnClickListener(this);
        // Tag values: "-1" initial, "0" ad loading (button disabled), "1" ad ready, "2" VIP, "3"
        // success result, "4" failed result. Only "1" and "2" start an action in onClick; every
        // other tag just dismisses.
        mAssistanceLayout.setTag("-1");

        mTopImg.setBackgroundResource(R.drawable.ic_assistance_go);
        mAssistanceTv.setVisibility(View.VISIBLE);
        mResultLayout.setVisibility(View.GONE);

        // The id is lowercased with Locale.ROOT so the local user lookup does not depend on the
        // device language. A null id would throw here.
        String userId = bundle.getString(BUNDLE_USER_ID).toLowerCase(Locale.ROOT);
        EaseUser user = ChatManager.getInstance().getUser(userId);
        // Falls back to a remote search when the user is unknown locally or has no nickname. The
        // search result is then read back from ChatManager.
        if (user == null || TextUtils.isEmpty(user.getNickname())) {
            showProgress();
            AppUtils.searchUser(userId, -1, new EMValueCallBack<Map<String, EMUserInfo>>() {
                @Override
                public void onSuccess(Map<String, EMUserInfo> value) {
                    dismissProgress();
                    // The dialog may have been closed while the search ran.
                    if (!isAdded()) return;
                    EaseUser user = ChatManager.getInstance().getUser(userId);
                    if (user == null || TextUtils.isEmpty(user.getNickname())) {
                        int length = userId.length();
                        // When no nickname is available, the name is built from the last four
                        // characters of the id. For example, "abc12345" (length 8) gives
                        // substring(4, 8) = "2345", so the name is "ToTalk-2345". This assumes the
                        // id has at least four characters.
                        String name = "ToTalk-" + userId.substring(length - 4, length);
                        mAssistanceTv.setText(String.format(getString(R.string.assistance_activity), name));
                    } else {
                        mAssistanceTv.setText(String.format(getString(R.string.assistance_activity), user.getNickname()));
                    }
                }

                @Override
                public void onError(int error, String errorMsg) {
                    dismissProgress();
                    if (!isAdded()) return;
                    //非本app用户或服务器没找到
                    int length = userId.length();
                    String name = "ToTalk-" + userId.substring(length - 4, length);
                    mAssistanceTv.setText(String.format(getString(R.string.assistance_activity), name));
                }
            });
        } else {
            mAssistanceTv.setText(String.format(getString(R.string.assistance_activity), user.getNickname()));
        }

        // VIP users skip the ad. Tag "2" makes the button go straight to the success result.
        if (AppConfig.getInstance().isVip()) {
            mAssistanceBtn.setText(R.string.assistance_i_will);
            mAssistanceLayout.setEnabled(true);
            mAssistanceJoinVip.setVisibility(View.GONE);
            mVipTagImg.setVisibility(View.VISIBLE);
            mAssistanceLayout.setTag("2");
        } else {
            sIsAdWatched = false;
            // checkAdReady reports whether an ad is ready now and registers a callback for when it
            // becomes ready. The callback stops the dots animation and, unless an ad was already
            // watched, enables the button with tag "1".
            boolean checkAdReady = RewardAd.getInstance().checkAdReady((Activity) mContext, () -> {
                AppLog.debug("AssistanceDialogFragment, sIsAdWatched: " + sIsAdWatched);
                if (mValueAnimator != null) {
                    mValueAnimator.cancel();
                    mValueAnimator = null;
                }
                if (sIsAdWatched) return;
                adLoadingTv.setVisibility(View.GONE);
                mAssistanceLayout.setEnabled(true);
                mAssistanceBtn.setText(R.string.assistance_watch_ad);
                mAssistanceLayout.setTag("1");
            });
            if (checkAdReady){
                mAssistanceLayout.setEnabled(true);
                mAssistanceBtn.setText(R.string.assistance_watch_ad);
                mAssistanceLayout.setTag("1");
            }else {
                mAssistanceLayout.setEnabled(false);
                mAssistanceLayout.setTag("0");
                mAssistanceBtn.setText(R.string.assistance_ad_loading);
                adLoadingTv.setVisibility(View.VISIBLE);
                // Loading dots: ofInt(0, 4) over 1000 ms, repeated until the ad is ready or the dialog
                // is dismissed. The value 4 maps to index 4 % 4 = 0, so one full cycle runs per second
                // and the index stays in range.
                String[] numArr = new String[]{" ", " . ", " . . ", " . . . "};
                mValueAnimator = ValueAnimator.ofInt(0, 4).setDuration(1000);
                mValueAnimator.setRepeatCount(ValueAnimator.INFINITE);
                mValueAnimator.addUpdateListener(animation -> {
                    int animatedValue = (int) animation.getAnimatedValue();
                    adLoadingTv.setText(numArr[animatedValue % numArr.length]);
                });
                mValueAnimator.start();
            }
        }

        // The entrance animation is started 100 ms later, presumably once the dialog window has
        // been laid out.
        TkMobUtils.runDelayed(() -> SpringAnimUtils.startAnim(mAnimContainer), 100L);
    }

    /**
     * Returns null when either argument is null or a fragment with TAG already exists. Otherwise
     * it returns the new instance, on which setHelpInterface can be called.
     */
    public static WebActivityHelpDialogFragment show(FragmentManager fragmentManager, Bundle bundle){
        if (fragmentManager == null || bundle == null) return null;

        WebActivityHelpDialogFragment fragment = null;
        if (fragmentManager.findFragmentByTag(TAG) != null) {
            return fragment;
        }
        try {
            fragment = new WebActivityHelpDialogFragment();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            fragment.setArguments(bundle);
            ft.add(fragment, TAG);
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            AppLog.error("AssistanceDialogFragment, " + e.getMessage());
        }
        return fragment;
    }

    private void showResultDialog(boolean success){
        if (mAnimContainer == null) return;
        // The container is hidden here and then animated back in below, so the switch to the
        // result view plays as a fresh entrance.
        mAnimContainer.setVisibility(View.GONE);
        // Re-enables the button that onClick disabled. This lets the "OK" tap reach onClick with
        // tag "3" or "4", which both dismiss.
        mAssistanceLayout.setEnabled(true);

        mResultLayout.setVisibility(View.VISIBLE);
        mVipTagImg.setVisibility(View.GONE);
        mAssistanceTv.setVisibility(View.GONE);
        mResultContentTv2.setVisibility(View.GONE);
        mAssistanceJoinVip.setVisibility(View.GONE);
        if (success){
            mTopImg.setBackgroundResource(R.drawable.ic_assistance_success);
            mAssistanceBtn.setText(R.string.ok);
            mResultTitle.setText(R.string.assistance_success);
            mResultContentTv1.setText(R.string.assistance_success_content);

            mAssistanceLayout.setTag("3");
        }else {
            // On failure the close icon is hidden, so OK is the only way out and onAssist(false)
            // is not sent.
            mCloseImg.setVisibility(View.GONE);

            mTopImg.setBackgroundResource(R.drawable.ic_assistance_failed);
            mAssistanceBtn.setText(R.string.ok);
            mResultTitle.setText(R.string.assistance_failed);
            mResultContentTv1.setText(R.string.assistance_try_again_later);
            mAssistanceLayout.setTag("4");
        }

        TkMobUtils.runDelayed(() ->
                SpringAnimUtils.showAnimation(mAnimContainer), 100L);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Stops the dots animation if the dialog is dismissed while the ad is still loading.
        // Otherwise the animator would keep updating the text view of a closed dialog.
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
            mValueAnimator = null;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.assistance_dialog_vip){
            dismissDialog();
            // Requires the host to be an AppCompatActivity. The VIP dialog is shown from the
            // activity's own manager, not this fragment's.
            VIPDialogFragment.show(((AppCompatActivity) mContext).getSupportFragmentManager());
        }else if (id == R.id.iv_close){
            if (mHelpInterface != null){
                mHelpInterface.onAssist(false);
            }
            dismissDialog();
        }else if (id == R.id.assistance_btn_layout){
            if (mAssistanceLayout.getTag() == null) return;
            // The button is disabled at once, so a second tap cannot start a second ad or report
            // twice. showResultDialog enables it again.
            mAssistanceLayout.setEnabled(false);
            String tag = (String) mAssistanceLayout.getTag();
            AppLog.debug("AssistanceLayout, tag: " + tag);

            switch (tag) {
                case "1":
                    RewardAd.getInstance().showAd((Activity) mContext, new AdListener() {
                        @Override
                        public void onAdClose(boolean isReward, boolean watchReportSuccess) {
                            sIsAdWatched = true;
                            if (isReward && watchReportSuccess) {
                                showResultDialog(true);
                                assistance();
                            } else {
                                showResultDialog(false);
                            }
                        }

                        @Override
                        public void onRequestAd() {
                            // When the SDK asks for an ad, a new ad source is fetched for the host
                            // activity.
                            RewardAd.getInstance().fetchAdSource((Activity) mContext);
                        }
                    });
                    break;
                case "2":
                    showResultDialog(true);
                    assistance();
                    break;
                case "0":
                default:
                    dismissDialog();
                    break;
            }
        }
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(mContext, R.style.DialogFragmentTheme);

        Bundle arguments = getArguments();
        if (arguments == null){
            dismiss();
            return dialog;
        }

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.assistance_dialog_layout);
        dialog.setOnKeyListener(this);
        Window window = dialog.getWindow();
        if (window != null && getActivity() != null) {
            window.setBackgroundDrawable(ContextCompat.getDrawable(mContext, android.R.color.transparent));
            Rect rect = new Rect();
            final View view = ((Activity) mContext).getWindow().getDecorView();
            view.getWindowVisibleDisplayFrame(rect);
            int height = rect.height();
            if (height == 0) {
                height = -1;
            }
            window.setLayout(-1, height);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.dimAmount = 0.0f;//画面昏暗度 = 1-透明度
            window.setAttributes(attributes);
        }

        initView(dialog, arguments);

        return dialog;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // The back key is consumed, so the user must choose close, the action button or the VIP
        // link.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return false;
    }

    public void setHelpInterface(AssistCallback helpInterface){
        mHelpInterface = helpInterface;
    }

    public void dismissProgress() {
        if (mProgress != null) {
            try {
                mProgress.dismiss();
            } catch (Exception e) {
                AppLog.error("baseFragment dismiss dialog: " + e.getMessage());
            }
        }
    }

    public void showProgress() {
        // Returns early when the progress dialog is already showing. Failures from the window are
        // caught and logged, as they are in dismissProgress.
        if (mProgress != null && mProgress.isShowing()) {
            return;
        }
        try {
            if (mProgress != null) {
                mProgress.show();
            }
        } catch (Exception e) {
            AppLog.error("baseFragment showDialog dialog: " + e.getMessage());
        }
    }
}
