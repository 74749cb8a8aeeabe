/*
 * A window-wide, transparent dialog fragment shows either a loading animation or a points reward,
 * next to a native ad or a fallback image that opens an offer wall. Callers use the static show
 * and dismiss, which look up the fragment by TAG. show passes the caller's Bundle, keyed by the
 * constants below, as the fragment arguments. onAttach stores the host context, onCreateDialog
 * sizes the window and calls initView, and onDestroy reloads native ads when one was shown. The
 * host context is cast to Activity in several places, so it must be one.
 */
package com.pririvan.totalk.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pririvan.tkmob.LocalNativeAd;
import com.pririvan.tkmob.adsource.tapjoy.TapjoyOfferWall;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ad.AdMessageHandler;
import com.pririvan.totalk.ad.LocalNativeAdManager;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.ui.assistance.OfferWallActivity;
import com.pririvan.totalk.ui.assistance.SpreadDetailActivity;
import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.util.ClipboardAssistance;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.ShareHelper;
import com.pririvan.totalk.util.SpringAnimUtils;
import com.pririvan.totalk.util.ToastUtils;
import com.safedk.android.utils.Logger;

public class AdDialogFragment extends DialogFragment implements DialogInterface.OnKeyListener, View.OnClickListener {
    /**
     * Also the fragment-manager tag that show adds under and that show and dismiss look up.
     */
    private static final String TAG = "AdDialogFragment";
    /**
     * Argument keys for the reward text and its unit, read only when the reward layout is chosen.
     */
    public static final String TAG_PT = "tag_pt";
    public static final String TAG_UNIT = "tag_unit";
    public static final String DIALOG_TAPE = "dialog_tape"; // 值为 "0" 时显示 loading，否则为奖励对话框
    public static final String DIALOG_LOADING_SOURCE = "dialog_loading_source"; // loading 时显示的来源图片资源
    /**
     * Host context set in onAttach, used for views and dialogs and cast to Activity.
     */
    private Context mContext;
    private View mAnimContainer;
    private AnimationDrawable mLoadingAnimator;
    private LoadingDialog mProgress;

    /**
     * Dismisses only an instance that is currently added, and allows state loss so it still works
     * after the host saved its state.
     */
    public static void dismiss(FragmentManager fragmentManager) {
        if (fragmentManager == null) {
            AppLogger.error(TAG + " fragmentManager is null ");
            return;
        }
        DialogFragment df = (DialogFragment) fragmentManager.findFragmentByTag(TAG);
        if (df != null && df.isAdded())
            df.dismissAllowingStateLoss();
    }

    /**
     * Does nothing before initView sets mAnimContainer or after onDestroy clears it. Otherwise it
     * starts the scale-out, and it also dismisses directly while the fragment is added.
     */
    private void dismissDialog() {
        if (mAnimContainer == null) return;
        SpringAnimUtils.scaleOutAndDismiss(mAnimContainer, AdDialogFragment.this);
        if (isAdded())
            dismissAllowingStateLoss();
    }

    private void initView(Dialog dialog, Bundle bundle) {
        if (bundle == null) {
            dismissDialog();
            return;
        }
        mAnimContainer = dialog.findViewById(R.id.anim_container);
        SpringAnimUtils.showAnimation(mAnimContainer);
        FrameLayout adContainer = dialog.findViewById(R.id.ad_layout);
        ImageView defaultAdImg = dialog.findViewById(R.id.default_ad_img);
        // The result is stored in LocalNativeAdManager.isShowingDialog, which onDestroy checks to
        // decide whether to clear and reload native ads.
        boolean showNativeAd = LocalNativeAd.getInstance().installNativeAd(mContext, adContainer);
        LocalNativeAdManager.isShowingDialog = showNativeAd;
        if (showNativeAd) {
            AdMessageHandler.deleteAdConversationForAddress("totalk.address.ad_native");
            defaultAdImg.setVisibility(View.GONE);
        } else {
            defaultAdImg.setVisibility(View.VISIBLE);
            defaultAdImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Progress is shown before connecting, and both callbacks hide it. mContext
                    // must be an Activity for the cast.
                    showProgress();
                    AppUtils.logAccountEvent("start_tapjoy");
                    TapjoyOfferWall.getInstance().connect((Activity) mContext, AppConfig.getInstance().getAccountId(), new AdListenerHolder.AdCallback() {
                        @Override
                        public void onFinish() {
                            dismissProgress();
                        }

                        @Override
                        public void onError(String errorMsg) {
                            dismissProgress();
                            AppLogger.error(TAG + " tapjoy connect error: " + errorMsg);
                        }
                    });
                }
            });
        }

        LinearLayout rewardLayout = dialog.findViewById(R.id.reward_layout);
        LinearLayout loadingLayout = dialog.findViewById(R.id.loading_layout);

        String ptTape = bundle.getString(DIALOG_TAPE);
        // DIALOG_TAPE "0" selects the loading layout. Any other value, including a missing key,
        // selects the reward layout.
        if (TextUtils.equals(ptTape, "0")) {
            loadingLayout.setVisibility(View.VISIBLE);
            rewardLayout.setVisibility(View.GONE);
            ImageView imageView = dialog.findViewById(R.id.loading_iv);
            ImageView sourceImg = dialog.findViewById(R.id.source_img);
            // Stopping and selecting frame 0 before start restarts the animation from its first
            // frame. loading_iv's drawable must be an AnimationDrawable or the cast fails.
            mLoadingAnimator = ((AnimationDrawable) imageView.getDrawable());
            mLoadingAnimator.stop();
            mLoadingAnimator.selectDrawable(0);
            mLoadingAnimator.start();
            // getInt yields 0 for a missing key, and setBackgroundResource(0) removes the
            // background.
            int source = bundle.getInt(DIALOG_LOADING_SOURCE);
            sourceImg.setBackgroundResource(source);
        } else {
            loadingLayout.setVisibility(View.GONE);
            rewardLayout.setVisibility(View.VISIBLE);
            TextView ptTV = dialog.findViewById(R.id.pt_tv);
            TextView ptTvUnit = dialog.findViewById(R.id.pt_unit_tv);
            View ptOkBtn = dialog.findViewById(R.id.ok_btn);
            View winMoreImg = dialog.findViewById(R.id.win_more_img);
            // Both buttons route to onClick, which dismisses after handling.
            ptOkBtn.setOnClickListener(this);
            winMoreImg.setOnClickListener(this);
            String pt = bundle.getString(TAG_PT);
            String unit = bundle.getString(TAG_UNIT);

            ptTV.setText(pt);
            ptTvUnit.setText(unit);
        }
    }

    /**
     * Ignores a null manager or bundle. An existing instance under TAG is dismissed first, then a
     * new one is added with bundle as its arguments. Committing with state loss allowed, and
     * catching every exception, keeps a late call from crashing; failures are only logged.
     */
    public static void show(FragmentManager fragmentManager, Bundle bundle) {
        if (fragmentManager == null || bundle == null) {
            return;
        }
        try {
            DialogFragment df = (DialogFragment) fragmentManager.findFragmentByTag(TAG);
            if (df != null) {
                AppLogger.error(TAG + ", fragment not null ");
                df.dismissAllowingStateLoss();
            }
            FragmentTransaction ft = fragmentManager.beginTransaction();
            Fragment fragment = new AdDialogFragment();
            fragment.setArguments(bundle);
            ft.add(fragment, TAG);
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            AppLogger.error(TAG + ", " + e.getMessage());
        }
    }

    public void dismissProgress() {
        if (mProgress != null && mProgress.isShowing()) {
            try {
                mProgress.dismiss();
            } catch (Exception e) {
                AppLogger.error("baseFragment dismiss dialog: " + e.getMessage());
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Consumes every back-key event, so back never closes this dialog; it closes only through
        // its buttons or dismiss.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // iv_close has no break and falls through to the ok_btn dismissal.
        switch (v.getId()) {
            case R.id.iv_close:
                // 关闭弹窗
            case R.id.ok_btn:
                dismissDialog();
                break;
            case R.id.win_more_img:
                Intent intent = new Intent(mContext, OfferWallActivity.class);
                safedk_Fragment_startActivity(this, intent);
                dismissDialog();
                break;
            case R.id.spread_detail_btn:
                // spread_detail_btn reads isActive and copyText from the arguments, and without
                // arguments it returns without dismissing.
                Bundle arguments = getArguments();
                if (arguments == null) {
                    return;
                }
                boolean isActive = arguments.getBoolean("isActive");
                // When active, it copies the text, shows a toast and opens a plain-text share with
                // the spread detail request code. When inactive, it finishes the host activity.
                // The dialog is dismissed after either path.
                if (isActive) {
                    String copyText = arguments.getString("copyText");
                    ClipboardAssistance.copyToClipboard(mContext, copyText);
                    ToastUtils.showResId(R.string.message_for_sharing_copied);
                    new ShareHelper.Builder((Activity) mContext)
                            .setContentType("text/plain").setTextContent(copyText)
                            .setRequestCode(SpreadDetailActivity.SHARE_REQUESTCODE_CODE)
                            .build().share();
                } else {
                    Activity activity = (Activity) mContext;
                    activity.finish();
                }
                dismissDialog();
                break;
        }
    }

    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(mContext, R.style.DialogFragmentTheme);
        Bundle arguments = getArguments();
        // Without arguments the fragment is dismissed and a bare dialog returned, so initView
        // never receives a null bundle from here.
        if (arguments == null) {
            dismiss();
            return dialog;
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_ad_layout);
        // 拦截返回键
        dialog.setOnKeyListener(this);
        Window window = dialog.getWindow();
        // Window sizing runs only while an activity is attached; otherwise the dialog keeps its
        // theme's window settings.
        if (window != null && getActivity() != null) {
            //背景透明
            Drawable drawable = ContextCompat.getDrawable(mContext, android.R.color.transparent);
            window.setBackgroundDrawable(drawable);
            Rect rect = new Rect();
            View decorView = ((Activity) mContext).getWindow().getDecorView();
            decorView.getWindowVisibleDisplayFrame(rect);
            // Height comes from the host's visible display frame, and a height of 0 falls back to
            // MATCH_PARENT. dimAmount 0 leaves the content behind undimmed.
            int windowHeight = rect.height();
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, windowHeight == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : windowHeight);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.dimAmount = 0.0f;
            window.setAttributes(layoutParams);
        }

        initView(dialog, arguments);
        return dialog;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.debug("AdDialogFragment: onDestroy");
        // Native ads are reloaded only when initView reported one shown. The fields are cleared
        // afterward, which turns dismissDialog into a no-op.
        if (LocalNativeAdManager.isShowingDialog) {
            LocalNativeAdManager.clearAndReload();
        }
        if (mLoadingAnimator != null) {
            mLoadingAnimator.stop();
        }
        mAnimContainer = null;
        mLoadingAnimator = null;
    }

    public void showProgress() {
        // An already showing progress dialog is kept, so repeated taps do not stack them. Show
        // failures are only logged.
        if (mProgress != null && mProgress.isShowing())
            return;
        mProgress = new LoadingDialog(mContext);
        mProgress.setCancelable(true);
        mProgress.setMessage(getString(R.string.requesting));
        try {
            mProgress.show();
        } catch (Exception e) {
            AppLogger.error("baseFragment showDialog dialog: " + e.getMessage());
        }
    }

    /**
     * Logs a fixed marker through the imported Logger, then starts the activity from the given
     * fragment; a null intent is ignored.
     */
    public static void safedk_Fragment_startActivity(Fragment fragment, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        fragment.startActivity(intent);
    }

}
