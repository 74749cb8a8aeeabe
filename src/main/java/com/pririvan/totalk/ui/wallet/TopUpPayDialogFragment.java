/*
 * Shows a bottom-anchored payment dialog for a mobile top-up that moves through two panels: a
 * detail panel with the order summary, an optional PT deduction and the DCT total, then a password
 * panel fed by a custom keypad. The top-up data arrives as a serialized argument under "data" and
 * is bound once in initView, which also precomputes both possible totals. Confirm checks the
 * chosen total against the DCT balance before sliding to the password panel. The sixth digit fires
 * topUpSubmit, whose callback either opens the result screen or handles a payment timeout by
 * closing the dialog and emptying the host's back stack.
 */
package com.pririvan.totalk.ui.wallet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.view.KeyboardView;
import com.pririvan.totalk.view.LoadingDialog;
import com.pririvan.totalk.view.PasswordView;
import com.pririvan.totalk.vo.TopUpBundleModule;
import com.pririvan.totalk.vo.TopUpProductsVO;

import java.math.BigDecimal;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Acts as its own click, dialog-key and keypad listener, so every view callback is routed through
 * the switch in onClick or through onKeyClick and onDeleteClick.
 */
public class TopUpPayDialogFragment extends DialogFragment implements View.OnClickListener, DialogInterface.OnKeyListener, KeyboardView.KeyboardAdapter.OnKeyboardClickListener {

    public static String TAG = TopUpPayDialogFragment.class.getName();
    private ImageView mDialogCloseImg;

    private RelativeLayout mPayDetailLayout;
    private RelativeLayout mPayPwsLayout;

    private TextView mDialogTitleTv;
    private ImageView mDeductCheckImg;

    private TextView mDeDuctTv;
    private TextView mAllPayTv;
    private ScrollView mScrollView;

    private Context mContext;
    /**
     * Digits typed on the password panel, at most six; cleared whenever the user goes back to the
     * detail panel.
     */
    private StringBuilder mPassWordSB;
    private TopUpProductsVO.TopUpProductVo mTopUpProductVo;
    private TopUpBundleModule mTopUpBundleModule;
    /**
     * Total without deduction as display text: DCT plus service charge, unrounded, with a " DCT"
     * suffix, for example "99.5 DCT".
     */
    private String mUnDeductAllPay;
    /**
     * Total after subtracting mDeductBs, rounded up to a whole number, with the same " DCT"
     * suffix; onClick strips the suffix again to compare against the balance.
     */
    private String mDeductAllPay;
    /**
     * PT amount that may be deducted: a whole number, capped by the bundle's maximum.
     */
    private BigDecimal mDeductBs;
    /**
     * Only toggled while the deduction checkbox is visible, so it stays false when the PT balance
     * cannot cover mDeductBs; it picks which total is shown, checked and sent as isUsePt.
     */
    private boolean mIsDeduct = false;
    private KeyboardView mKeyboardView;
    private PasswordView mPasswordView;
    private LoadingDialog mProgress;

    /**
     * Steps back one level: from the detail panel it dismisses the dialog; from the password panel
     * it either just hides the keypad (only when isHideKeyboardView is true and the keypad is
     * showing) or slides back to the detail panel.
     */
    private void back(boolean isHideKeyboardView) {
        if (mPayDetailLayout.getVisibility() == View.VISIBLE) {
            if (getDialog() != null)
                getDialog().dismiss();
        } else {
            // The hardware back key passes true, so its first press only hides the keypad; the
            // close icon passes false and always returns straight to the detail panel.
            if (isHideKeyboardView && mKeyboardView.getVisibility() == View.VISIBLE) {
                mKeyboardView.hideKeyboard();
            } else {
                Animation on = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left_to_right);
                Animation off = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left_to_left_in);
                mPayDetailLayout.startAnimation(off);
                mPayDetailLayout.setVisibility(View.VISIBLE);
                mPayPwsLayout.startAnimation(on);
                mPayPwsLayout.setVisibility(View.GONE);
                mDialogTitleTv.setText(R.string.pay_dialog_title);
                mDialogCloseImg.setBackgroundResource(R.drawable.vector_close);
                // Dropping the typed digits means reopening the password panel always starts from
                // an empty entry.
                mPassWordSB.setLength(0);
            }
        }
    }

    /**
     * Reads the bundle, fills the summary and computes both totals before any click can reach
     * onClick.
     */
    private void initView(Dialog dialog) {
        if (getArguments() != null) {
            mTopUpBundleModule = (TopUpBundleModule) getArguments().getSerializable("data");
        }
        // With no usable argument a dismiss is requested and the method returns before any view is
        // bound.
        if (mTopUpBundleModule == null) {
            dismiss();
            return;
        }
        mPassWordSB = new StringBuilder();
        mDialogCloseImg = dialog.findViewById(R.id.top_up_dialog_close_img);
        mPayDetailLayout = dialog.findViewById(R.id.top_up_detail_layout);
        mPayPwsLayout = dialog.findViewById(R.id.top_up_pay_pws_layout);
        mDialogTitleTv = dialog.findViewById(R.id.top_up_dialog_title);
        mKeyboardView = dialog.findViewById(R.id.key_board_view);
        mPasswordView = dialog.findViewById(R.id.password_view);

        mDeDuctTv = dialog.findViewById(R.id.top_up_dialog_deduct_tv);
        mDeductCheckImg = dialog.findViewById(R.id.top_up_check_deduct_img);
        mAllPayTv = dialog.findViewById(R.id.top_up_dialog_all_pay_amount);
        mScrollView = dialog.findViewById(R.id.scrollView);
        TextView mobileNumberTv = dialog.findViewById(R.id.top_up_dialog_mobile_number);
        TextView countryTv = dialog.findViewById(R.id.top_up_dialog_country);
        TextView providerTv = dialog.findViewById(R.id.top_up_dialog_provider);
        TextView receiveAmountTv = dialog.findViewById(R.id.top_up_dialog_receive_amount);
        TextView dctAmountTv = dialog.findViewById(R.id.top_up_dialog_dct_amount);

        TextView serviceChargeTv = dialog.findViewById(R.id.top_up_dialog_service_charge_amount);
        TextView  vipServiceChargeTv = dialog.findViewById(R.id.top_up_dialog_vip_service_charge_amount);

        Button okBtn = dialog.findViewById(R.id.btn_ok);

        // VIP accounts see the VIP service-charge row and are charged no service charge in the
        // totals below.
        if(AppConfig.getInstance().isVip()){
            serviceChargeTv.setVisibility(View.GONE);
            vipServiceChargeTv.setVisibility(View.VISIBLE);
        }else{
            serviceChargeTv.setVisibility(View.VISIBLE);
            vipServiceChargeTv.setVisibility(View.GONE);
        }

        // Posted so the scroll runs after layout, leaving the bottom of the summary, where the
        // total sits, in view.
        mScrollView.post(() -> mScrollView.fullScroll(ScrollView.FOCUS_DOWN));
        mDeductCheckImg.setBackgroundResource(R.drawable.vector_unchecked_black);
        mPayDetailLayout.setVisibility(View.VISIBLE);
        mPayPwsLayout.setVisibility(View.GONE);
        mDialogTitleTv.setText(R.string.pay_dialog_title);
        mDialogCloseImg.setBackgroundResource(R.drawable.vector_close);
        dialog.findViewById(R.id.top_up_check_deduct_layout).setOnClickListener(this);
        dialog.findViewById(R.id.top_up_dialog_close).setOnClickListener(this);
        dialog.findViewById(R.id.top_up_about).setOnClickListener(this);
        dialog.findViewById(R.id.forget_pwd_tv).setOnClickListener(this);
        okBtn.setOnClickListener(this);
        mPasswordView.setOnClickListener(this);
        mKeyboardView.setOnKeyBoardClickListener(this);
        mobileNumberTv.setText(mTopUpBundleModule.getGlobalMobileNo());
        countryTv.setText(mTopUpBundleModule.getCountryName());
        providerTv.setText(mTopUpBundleModule.getSelectProviderVo().getProviderName());
        // The product shown is the entry of the selected provider's product list at the index
        // stored in the bundle.
        mTopUpProductVo = mTopUpBundleModule.getSelectProviderVo().getProducts().get(mTopUpBundleModule.getSelectTopUpProviderVoPos());
        receiveAmountTv.setText(mTopUpProductVo.getReceive() + " " + mTopUpProductVo.getReceiveCurrency());
        dctAmountTv.setText(mTopUpProductVo.getDct() + " DCT");
        serviceChargeTv.setText(mTopUpProductVo.getServiceCharge() + " DCT");

        BigDecimal dctBd = new BigDecimal(mTopUpProductVo.getDct());

        String serviceChargeStr;

        // A missing service charge counts as zero, the same as for VIP accounts.
        if (AppConfig.getInstance().isVip() || mTopUpProductVo.getServiceCharge() == null) {
            serviceChargeStr = "0";
        } else{
            serviceChargeStr = mTopUpProductVo.getServiceCharge();
        }

        BigDecimal serviceChargeBd = new BigDecimal(serviceChargeStr);

        mUnDeductAllPay = dctBd.add(serviceChargeBd).toString() + " DCT";

        mAllPayTv.setText(mUnDeductAllPay);

        // Worked example: DCT 99.5, no service charge, percent 0.15 gives 14.925, rounded down to
        // 14; with a maximum of 5 it is capped to 5, and the deducted total is 99.5 - 5 = 94.5,
        // rounded up to "95 DCT".
        String percentOfAvailablePt = !TextUtils.isEmpty(mTopUpBundleModule.getPercentOfAvailablePt()) ? mTopUpBundleModule.getPercentOfAvailablePt() : "0";

        //可抵扣PT计算，向下取整 ROUND_DOWN
        mDeductBs = dctBd.multiply(new BigDecimal(percentOfAvailablePt)).setScale(0, BigDecimal.ROUND_DOWN);

        // A missing maximum falls back to "0", which caps the deduction to zero.
        String maxAvailablePt = !TextUtils.isEmpty(mTopUpBundleModule.getMaxAvailablePt()) ? mTopUpBundleModule.getMaxAvailablePt() : "0";

        //有可抵扣上限
        BigDecimal maxAvailablePrice = new BigDecimal(maxAvailablePt);
        if (mDeductBs.compareTo(maxAvailablePrice) > 0)
            mDeductBs = maxAvailablePrice;

        //抵扣PT后的应付金额，ROUND_UP
        mDeductAllPay = dctBd.add(serviceChargeBd).subtract(mDeductBs).setScale(0, BigDecimal.ROUND_UP) + " DCT";


        // The stored PT balance carries a " PT" suffix that must be stripped before BigDecimal can
        // parse it.
        String balancePt = AppConfig.getInstance().getBalancePt().replace(" PT", "");

        BigDecimal PtBd = new BigDecimal(balancePt).setScale(8, BigDecimal.ROUND_DOWN);
        // The deduction is offered only when the PT balance covers the whole mDeductBs; otherwise
        // the checkbox is hidden, which also blocks the toggle in onClick.
        if (mDeductBs.compareTo(PtBd) <= 0) {
            mDeDuctTv.setText(String.format(getString(R.string.top_up_deduct), mDeductBs.toString(), mDeductBs.toString()));
            mDeductCheckImg.setVisibility(View.VISIBLE);
        } else {
            mDeDuctTv.setText(R.string.top_up_can_not_deduct);
            mDeductCheckImg.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the purchase with the typed password; shows a non-cancelable loading dialog that
     * onRequestEnd dismisses.
     */
    private void topUpSubmit() {
        showProgress();
        // TreeMap keeps the parameters ordered by key for setSecurityParams.
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("nonce", AppUtils.buildSign(AppConfig.getInstance().getAccountId(), mTopUpBundleModule.getNonce()));
        params.put("productId", mTopUpProductVo.getProductId());
        params.put("district", mTopUpBundleModule.getCountryCode());
        params.put("mobileNo", mTopUpBundleModule.getMobileNo());
        // The raw digits are never sent; they are passed through AppUtils.md5Upper first.
        params.put("payPassword", AppUtils.md5Upper(mPassWordSB.toString()));
        params.put("isUsePt", mIsDeduct ? "Y" : "N");
        ApiHelper.newRequestBuilder().setUrl(ApiUrls.getTopUpSubmitUrl())
                .setSecurityParams(params)
                .enqueue(new ResultCallback() {
                    @Override
                    public void onRequestEnd() {
                        dismissProgress();
                    }

                    @Override
                    public void onSuccess(String response) {
                        // The dialog closes before the result screen starts; if the response has
                        // no readable flowId the screen still opens, just without the "data"
                        // extra.
                        TopUpPayDialogFragment.this.dismiss();
                        Intent intent = new Intent(mContext, ResultActivity.class);
                        try {
                            intent.putExtra("data", new JSONObject(response).getString("flowId"));
                        } catch (Exception e) {
                            AppLog.debug("topUpSubmit Exception == " + e.getMessage());
                        }
                        TopUpPayDialogFragment.this.startActivity(intent);
                    }

                    @Override
                    public void onFailure2(ApiResultException e) {
                        // Code 95018 is shown as a payment timeout; after one second the dialog
                        // closes and the host's back stack is emptied.
                        if (TextUtils.equals(e.getErrorCode(), "95018")) {
                            ToastUtils.showResId(R.string.payment_timeout);
                            new Handler().postDelayed(() -> dismissAndPopBackStack(), 1000);
                        } else {
                            ToastUtils.showShort(e.getMessage());
                        }
                    }

                    // Assumes the attached context is an AppCompatActivity. popBackStack is
                    // asynchronous, so the entry count stays the same while the loop runs and one
                    // pop is queued per entry.
                    private void dismissAndPopBackStack() {
                        TopUpPayDialogFragment.this.dismiss();
                        FragmentManager fragmentManager = ((AppCompatActivity) mContext).getSupportFragmentManager();
                        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
                            fragmentManager.popBackStack();
                        }
                    }
                });
    }

    /**
     * Safe to call when no loading dialog was ever created.
     */
    public void dismissProgress() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for building the dialog, the intents and the loading dialog, since onCreateDialog
        // runs after attach.
        mContext = context;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.top_up_check_deduct_layout:
                // Ignores taps when deduction is unavailable, so mIsDeduct cannot turn true then.
                if (mDeductCheckImg.getVisibility() != View.VISIBLE) break;
                mIsDeduct = !mIsDeduct;
                mDeductCheckImg.setBackgroundResource(mIsDeduct ? R.drawable.vector_check_circle_black : R.drawable.vector_unchecked_black);
                mAllPayTv.setText(mIsDeduct ? mDeductAllPay : mUnDeductAllPay);
                break;
            case R.id.btn_ok:
                // Example: balance "100 DCT" parses to 100.00000000; a total of 102 exceeds it and
                // shows the overrun toast, keeping the detail panel open.
                String balanceDct = AppConfig.getInstance().getBalanceDct().replace(" DCT","");
                BigDecimal balanceDctBd = new BigDecimal(balanceDct).setScale(8, BigDecimal.ROUND_DOWN);
                String allPay = mIsDeduct ? mDeductAllPay.replace(" DCT", "") : mUnDeductAllPay.replace(" DCT", "");
                BigDecimal bigDecimal = new BigDecimal(allPay);
                if (bigDecimal.compareTo(balanceDctBd) > 0) {
                    ToastUtils.showResId(R.string.amount_overrun);
                    return;
                }
                Animation off = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left_to_left);
                Animation on = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_right_to_left);
                mPayDetailLayout.startAnimation(off);
                mPayDetailLayout.setVisibility(View.GONE);
                mPayPwsLayout.startAnimation(on);
                mPayPwsLayout.setVisibility(View.VISIBLE);
                mDialogTitleTv.setText(R.string.input_pay_pws);
                mDialogCloseImg.setBackgroundResource(R.drawable.vector_back);
                mKeyboardView.showKeyboard();
                // Redraws the password dots from the buffer, which back() has cleared.
                mPasswordView.setPoints(mPassWordSB);
                break;
            case R.id.top_up_dialog_close:
                back(false);
                break;
            case R.id.top_up_about:
                ApiHelper.openWebView(mContext, ApiUrls.getTopUpUrl());
                break;
            case R.id.forget_pwd_tv:
                startActivity(new Intent(mContext, ForgetPayPwsActivity.class));
                break;
            // Tapping the dots only reopens the keypad when it is hidden.
            case R.id.password_view:
                if (mKeyboardView.getVisibility() == View.VISIBLE) {
                    return;
                }
                mKeyboardView.showKeyboard();
                break;
            default:
                break;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses mContext from onAttach; initView runs before returning, so all view fields are set
        // once the dialog exists.
        Dialog dialog = new Dialog(mContext, R.style.DialogFragmentTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.framgent_top_up_pay_dialog);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.AnimBottom);
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.gravity = Gravity.BOTTOM;
            wlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Full width, pinned to the bottom, with a fixed height from resources.
            wlp.height = getResources().getDimensionPixelSize(R.dimen.top_up_dialog_height);
            window.setAttributes(wlp);
        }
        dialog.setOnKeyListener(this);
        initView(dialog);
        return dialog;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Consumes only the back-key press, routing it to back(true) instead of the default
        // cancel; the matching key-up and all other keys are left to the dialog.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            back(true);
            return true;
        }
        return false;
    }

    @Override
    public void onKeyClick(int position, String value) {
        // Guards against a keypad callback arriving before initView created the buffer.
        if (mPassWordSB == null) mPassWordSB = new StringBuilder();
        // Extra digits beyond six are ignored; reaching exactly six submits once.
        if (mPassWordSB.length() == 6) return;
        mPassWordSB.append(value);
        mPasswordView.setPoints(mPassWordSB);
        if (mPassWordSB.length() == 6) topUpSubmit();
    }

    @Override
    public void onDeleteClick() {
        // Delete on an empty buffer does nothing.
        if (mPassWordSB == null || mPassWordSB.length() == 0) {
            return;
        }
        mPassWordSB.setLength(mPassWordSB.length() - 1);
        mPasswordView.setPoints(mPassWordSB);
    }

    /**
     * Shows the default "requesting" message.
     */
    public void showProgress() {
        showProgress(mContext.getString(R.string.requesting));
    }

    public void showProgress(String msg) {
        // A loading dialog already showing is reused, so repeated calls do not stack dialogs.
        if (mProgress != null && mProgress.isShowing()) {
            return;
        }
        mProgress = new LoadingDialog(mContext);
        mProgress.setCancelable(false);
        mProgress.setMessage(msg);
        mProgress.show();
    }
}
