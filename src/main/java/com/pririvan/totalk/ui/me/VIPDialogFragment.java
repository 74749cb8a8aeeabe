/*
 * Presents a full-width VIP subscription dialog that slides in from the bottom, and drives its
 * purchase. show() removes any instance already registered under TAG, logs the event and records
 * the show time before adding a new one. The host must be a BaseActivity, because the context kept
 * in onAttach is cast to BaseActivity or Activity when the dialog is created, dismissed and used
 * for a purchase. Tapping pay asks the server to create a subscription and hands its ids to
 * BillingManager, with this fragment as PayListener. BillingManager can toggle the progress dialog
 * through showDialog and reports success through paySuccess.
 */
package com.pririvan.totalk.ui.me;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pririvan.totalk.R;
import com.pririvan.totalk.billing.BillingManager;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.ObjectHttpCallback;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.view.LoadingDialog;
import com.pririvan.totalk.vo.SubscriptionVO;
import com.pririvan.totalk.vo.VipInfoVO;
import com.safedk.android.utils.Logger;

import java.util.TreeMap;

public class VIPDialogFragment extends DialogFragment implements View.OnClickListener, BillingManager.PayListener, DialogInterface.OnKeyListener {

    public static String TAG = VIPDialogFragment.class.getName();
    /**
     * Durations in milliseconds: 8 hours is 28,800,000, 24 hours is 86,400,000 and 2 hours is
     * 7,200,000. Each product stays within int range before it is widened to long.
     */
    public static long MAIN_SHOW_TIME = 8 * 60 * 60 * 1000;
    public static long CALL_END_SHOW_TIME = 24 * 60 * 60 * 1000;
    public static long SCRATCH_END_SHOW_TIME = 2 * 60 * 60 * 1000;

    /**
     * Non-cancelable loading dialog created in onCreateDialog, so showProgress and dismissProgress
     * do nothing before then.
     */
    private LoadingDialog mProgress;

    private Context mContext;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // mContext comes from onAttach, which runs before the dialog is created. It is also cast
        // to BaseActivity on the next line, so any other kind of host throws ClassCastException.
        Dialog dialog = new Dialog(mContext, R.style.DialogFragmentTheme);
        ((BaseActivity) mContext).setStatusBarColorWithDarkText(getResources().getColor(R.color.colorAccent));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.framgent_vip_dialog);
        dialog.setOnKeyListener(this);
        Window window = dialog.getWindow();
        if (window != null && getActivity() != null) {
            window.setWindowAnimations(R.style.AnimBottom);
            window.setBackgroundDrawable(ContextCompat.getDrawable(mContext, android.R.color.transparent));
            int contentRect = getContextRect(getActivity());
            // A zero visible height falls back to MATCH_PARENT. Otherwise a frame running from top
            // 63 to bottom 2000 gives a dialog height of 1937.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, contentRect == 0 ? WindowManager.LayoutParams.MATCH_PARENT : contentRect);

            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // A dim amount of 0 leaves the activity behind the dialog undimmed.
            layoutParams.dimAmount = 0.0f;
            window.setAttributes(layoutParams);
        }
        mProgress = new LoadingDialog(mContext);
        mProgress.setCancelable(false);
        mProgress.setMessageFromResource(R.string.requesting);
        initView(dialog);
        return dialog;
    }


    /**
     * Returns the height of the part of the activity window that is not covered by system
     * decorations, as reported by the decor view.
     */
    private int getContextRect(Activity activity) {
        Rect rect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        return rect.height();
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }


    private void initView(Dialog dialog) {
        RelativeLayout relativeLayout = dialog.findViewById(R.id.close_vip_dialog_layout);
        TextView vipPay = dialog.findViewById(R.id.vip_pay);
        TextView vipAmount = dialog.findViewById(R.id.vip_par_amount_tv);
        TextView vipRuleContent = dialog.findViewById(R.id.vip_rule_content_tv);

        // Links in the HTML rule text open through an ACTION_VIEW intent started from this
        // fragment, and a null URL is ignored.
        vipRuleContent.setText(AppUtils.linkifyHtml(getResources().getString(R.string.vip_rule_content), argUrl -> {
            if (argUrl == null) {
                return;
            }
            Uri cancelUri = Uri.parse(argUrl);
            startFragmentActivity(this, new Intent(Intent.ACTION_VIEW, cancelUri));
        }));
        vipRuleContent.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight colour hides the tap highlight on the links.
        vipRuleContent.setHighlightColor(getResources().getColor(android.R.color.transparent));

        VipInfoVO vipInfoVO = AppConfig.getInstance().getVipInfo();
        // A positive expiry time hides the price and changes the pay label.
        if (vipInfoVO != null && vipInfoVO.getExpiryTime() > 0) {
            vipAmount.setVisibility(View.GONE);
            vipPay.setText(R.string.vip_pay_amount1);
        }

        // This check runs after the expiry case, so an OnHold status overrides that label. The
        // OnHold tag is what onClick reads to send the user to the VIP detail screen instead of
        // starting a payment.
        if (vipInfoVO != null && vipInfoVO.getGoogleSubscription() != null) {
            if (TextUtils.equals(vipInfoVO.getGoogleSubscription().getStatus(), "OnHold")) {
                vipAmount.setVisibility(View.GONE);
                vipPay.setText(R.string.check_your_payment);
                vipPay.setTag("OnHold");
            }
        }

        relativeLayout.setOnClickListener(this);
        vipPay.setOnClickListener(this);

    }

    /**
     * A null manager returns without showing anything. Both commits use commitAllowingStateLoss,
     * so they are allowed after the host has saved its state. Any other exception is logged rather
     * than thrown.
     */
    public static void show(FragmentManager mFragmentManager) {
        if (mFragmentManager == null) {
            return;
        }
        try {

            Fragment fragment = mFragmentManager.findFragmentByTag(TAG);
            if (fragment != null) {
                AppLog.warn("vipDialogFragment already exist");
                mFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
            AppUtils.logAccountEvent("show_vip_dialog");
            AppConfig.getInstance().recordShowVipTime();
            FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
            fragmentTransaction.add(new VIPDialogFragment(), TAG);
            fragmentTransaction.commitAllowingStateLoss();
        } catch (Exception e) {
            AppLog.error("VIPDialogFragment, " + e.getMessage());
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.close_vip_dialog_layout) {
            dismissDialog();
        } else if (id == R.id.vip_pay) {
            if (TextUtils.equals((CharSequence) v.getTag(), "OnHold")) {
                AppUtils.goToVipDetail(mContext);
                return;
            }
            // The button stays disabled until the request fails or returns, so it cannot start a
            // second request while one is pending.
            v.setEnabled(false);
            // A TreeMap keeps the parameters in key order, with accountId before payChannel.
            TreeMap params = new TreeMap<>();
            params.put("accountId", AppConfig.getInstance().getAccountId());
            params.put("payChannel", "GooglePay");
            ApiHelper.newRequestBuilder()
                    .setUrl(ApiUrls.getSubscriptionCreateUrl())
                    .setSecurityParams(params)
                    .enqueue(new ObjectHttpCallback<SubscriptionVO>(SubscriptionVO.class) {
                        @Override
                        public void onFailure2(ApiResultException e) {
                            // A failure with error code 97041 is also passed to
                            // handleInvalidSession. Every failure then hides progress, re-enables
                            // the button and shows the message as a toast.
                            if (TextUtils.equals(e.getErrorCode(), "97041")) {
                                ApiHelper.handleInvalidSession(null);
                            }
                            dismissProgress();
                            v.setEnabled(true);
                            ToastUtils.showShort(e.getMessage());
                        }

                        @Override
                        public void onStart() {
                            showProgress();
                        }

                        @Override
                        public void onBodyParsed(SubscriptionVO body) {
                            dismissProgress();
                            v.setEnabled(true);
                            // The subscription id and order id returned by the server start the
                            // purchase in BillingManager, with mContext used as the Activity.
                            // Results come back through showDialog and paySuccess.
                            BillingManager.getInstance().purchaseSubscription((Activity) mContext, body.getSubscriptionId(), body.getOrderId(), VIPDialogFragment.this);
                        }
                    });
        }
    }

    @Override
    public void showDialog(boolean isShow) {
        if (isShow) {
            showProgress();
        } else {
            dismissProgress();
        }
    }

    public void showProgress() {
        // Returns early when the dialog is already showing, so repeated calls do not show it
        // twice. Any exception from show is only logged.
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

    public void dismissProgress() {
        // Any exception from dismiss is logged and swallowed.
        if (mProgress != null) {
            try {
                mProgress.dismiss();
            } catch (Exception e) {
                AppLog.error("baseFragment dismiss dialog: " + e.getMessage());
            }
        }
    }

    @Override
    public void paySuccess(String productId) {
        // Closes the dialog and restores the status bar before opening PayVipEndActivity.
        dismissDialog();
        startFragmentActivity(this, new Intent(mContext, PayVipEndActivity.class));
    }

    private void dismissDialog() {
        ((BaseActivity) mContext).setStatusBarColorWithDarkText(getResources().getColor(R.color.white));
        dismiss();
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the default cancel does not run and
        // dismissDialog can restore the status bar. Other keys return false and fall through.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismissDialog();
            return true;
        }
        return false;
    }

    // Starts an activity from the given fragment; a null intent is ignored.
    public static void startFragmentActivity(Fragment fragment, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        fragment.startActivity(intent);
    }
}
