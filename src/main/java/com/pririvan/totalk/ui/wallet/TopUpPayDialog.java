/*
 * Shows a top-up order in a bottom dialog, then collects a six-digit payment PIN and submits the
 * payment. onCreateDialog sizes the window and calls bindViews, which reads the order from the
 * arguments, fills the detail panel and wires the listeners. The OK button swaps the detail panel
 * for the PIN panel. Keypad presses collect in pinBuilder, and the sixth digit calls
 * submitPayment, which shows a loading dialog and posts the request with a callback. The back key
 * and the close button both go through goBackOrDismiss.
 */
package com.pririvan.totalk.ui.wallet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.pririvan.totalk.cfg.ApiConfig;
import com.pririvan.totalk.config.UserManager;
import com.pririvan.totalk.net.ApiRequest;
import com.pririvan.totalk.net.HttpClient;
import com.pririvan.totalk.R;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.view.KeyboardView;
import com.pririvan.totalk.view.LoadingDialog;
import com.pririvan.totalk.view.PasswordView;
import com.pririvan.totalk.vo.TopUpBundleModule;
import com.pririvan.totalk.vo.TopUpProductsVO;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

/**
 * 充值支付弹窗
 */
public class TopUpPayDialog extends DialogFragment
        implements View.OnClickListener, DialogInterface.OnKeyListener, KeyboardView.KeyboardAdapter.OnKeyClickListener {

    public static String DIALOG_CLASS_NAME = "com.pririvan.totalk.ui.wallet.O0000ooo";

    /**
     * Chosen in bindViews from the provider's product list; submitPayment reads its product id, so
     * it must be bound before any PIN is entered.
     */
    private TopUpProductsVO.TopUpProductVo selectedProduct;

    private ImageView closeImage;
    private RelativeLayout detailLayout;
    private RelativeLayout payPwsLayout;
    private TextView titleView;

    private KeyboardView keyboardView;

    /**
     * 密码控件
     */
    private PasswordView passwordView;
    /**
     * Digits entered so far: onKeyClick caps it at six, onDeleteClick trims it, and going back to
     * the detail panel empties it.
     */
    private StringBuilder pinBuilder;
    private TopUpBundleModule topUpModule;
    /**
     * Set in onAttach; onCreateDialog, submitPayment and the loading dialog all use it.
     */
    Context context;

    /**
     * Kept so showProgress can skip creating a second loading dialog while one is showing.
     */
    private LoadingDialog progressDialog;

    /**
     * Must run after setContentView, since every view is looked up in the dialog's layout.
     */
    private void bindViews(Dialog dialog) {
        if (getArguments() != null) {
            topUpModule = (TopUpBundleModule) getArguments().getSerializable("data");
        }
        // With no order there is nothing to show, so the dialog dismisses itself and the views
        // stay unbound.
        if (topUpModule == null) {
            dismiss();
            return;
        }
        pinBuilder = new StringBuilder();
        closeImage = dialog.findViewById(R.id.top_up_dialog_close_img);
        detailLayout = dialog.findViewById(R.id.top_up_detail_layout);
        payPwsLayout = dialog.findViewById(R.id.top_up_pay_pws_layout);
        titleView = dialog.findViewById(R.id.top_up_dialog_title);
        keyboardView = dialog.findViewById(R.id.key_board_view);
        passwordView = dialog.findViewById(R.id.password_view);

        TextView mobileNumberText = dialog.findViewById(R.id.top_up_dialog_mobile_number);
        TextView countryNameText = dialog.findViewById(R.id.top_up_dialog_country);
        TextView providerNameText = dialog.findViewById(R.id.top_up_dialog_provider);
        TextView receiveAmountText = dialog.findViewById(R.id.top_up_dialog_receive_amount);
        TextView dctAmountText = dialog.findViewById(R.id.top_up_dialog_dct_amount);
        TextView chargeAmountText = dialog.findViewById(R.id.top_up_dialog_service_charge_amount);
        TextView allPayAmountText = dialog.findViewById(R.id.top_up_dialog_all_pay_amount);
        Button okButton = dialog.findViewById(R.id.btn_ok);

        // 默认初始化
        detailLayout.setVisibility(View.VISIBLE);
        payPwsLayout.setVisibility(View.GONE);
        titleView.setText(R.string.pay_dialog_title);
        closeImage.setBackgroundResource(R.drawable.vector_close);

        dialog.findViewById(R.id.top_up_dialog_close).setOnClickListener(this);
        dialog.findViewById(R.id.top_up_about).setOnClickListener(this);
        dialog.findViewById(R.id.forget_pwd_tv).setOnClickListener(this);

        okButton.setOnClickListener(this);
        passwordView.setOnClickListener(this);

        keyboardView.setOnKeyBoardClickListener(this);

        mobileNumberText.setText(topUpModule.getGlobalMobileNo());
        countryNameText.setText(topUpModule.getCountryName());
        providerNameText.setText(topUpModule.getSelectProviderVo().getProviderName());

        // The product is taken by the index getSelectTopUpProviderVoPos from the chosen provider's
        // product list.
        selectedProduct = topUpModule.getSelectProviderVo().getProducts()
                .get(topUpModule.getSelectTopUpProviderVoPos());
        receiveAmountText.setText(selectedProduct.getReceive() + " " + selectedProduct.getReceiveCurrency());
        dctAmountText.setText(selectedProduct.getDct() + " DCT");
        chargeAmountText.setText(selectedProduct.getServiceCharge() + " DCT");

        // The total is the DCT price plus the service charge, added as BigDecimal so decimal
        // strings add exactly, with a missing charge counted as zero. For example "10.5" and
        // "0.25" show "10.75 DCT".
        BigDecimal dct = new BigDecimal(selectedProduct.getDct());
        BigDecimal charge = new BigDecimal(
                selectedProduct.getServiceCharge() == null ? "0" : selectedProduct.getServiceCharge());
        allPayAmountText.setText(dct.add(charge).toString() + " DCT");

    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for onCreateDialog, which runs after onAttach.
        this.context = context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(context, R.style.BottomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.framgent_top_up_pay_dialog);
        dialog.setCanceledOnTouchOutside(true);

        // 设置宽度
        Window window = dialog.getWindow();
        if (window != null) {
            // Slides the sheet in and out from the bottom edge.
            window.setWindowAnimations(R.style.AnimBottom);  //添加动画

            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.gravity = Gravity.BOTTOM;
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            // Multiplies before dividing so the integer result stays close: a 1920-pixel screen
            // gives 3840 / 3 = 1280.
            layoutParams.height = 2 * getResources().getDisplayMetrics().heightPixels / 3;
            window.setAttributes(layoutParams);
        }

        // Routes the back key to onKey so it can step back inside the dialog rather than closing
        // it at once.
        dialog.setOnKeyListener(this);

        bindViews(dialog);

        return dialog;
    }


    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {

        // Only the key-down event acts, so one press steps back once.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
            goBackOrDismiss(true);
            return true;
        } else {
            return false; // 默认返回 false
        }
    }

    /**
     * 返回或者消失
     */
    private void goBackOrDismiss(boolean back) {
        if (detailLayout.getVisibility() == View.VISIBLE) {
            if (getDialog() != null) {
                getDialog().dismiss();
            }
        } else {

            if (back && keyboardView.getVisibility() == View.VISIBLE) {
                keyboardView.hide();
            } else {

                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left_to_right);
                Animation animation2 = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left_to_left_in);
                detailLayout.startAnimation(animation2);
                detailLayout.setVisibility(View.VISIBLE);
                payPwsLayout.startAnimation(animation);
                payPwsLayout.setVisibility(View.GONE);
                // 默认初始化
                titleView.setText(R.string.pay_dialog_title);
                closeImage.setBackgroundResource(R.drawable.vector_close);
                // Clearing here means the PIN panel starts empty the next time OK is pressed.
                pinBuilder.setLength(0);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The close view serves as both close and back: btn_ok swaps its image to a back arrow
            // and goBackOrDismiss swaps it back.
            case R.id.top_up_about:
                // 关于充值
                HttpClient.openUrl(context, ApiConfig.getTopUpGuideUrl());
                break;
            case R.id.btn_ok:
                // 确定支付
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left_to_left);
                Animation animation2 = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_right_to_left);
                // Each panel gets its own animation before its visibility changes, so the two
                // slide across together.
                detailLayout.startAnimation(animation);
                detailLayout.setVisibility(View.GONE);
                payPwsLayout.startAnimation(animation2);
                payPwsLayout.setVisibility(View.VISIBLE);
                titleView.setText(R.string.input_pay_pws);
                closeImage.setBackgroundResource(R.drawable.vector_back);
                keyboardView.show();
                // Redraws the dots from the current PIN, which is empty after a return to the
                // detail panel.
                passwordView.setPoints(pinBuilder);
                break;
            case R.id.top_up_dialog_close:
                goBackOrDismiss(false);
                break;
            case R.id.forget_pwd_tv:
                Intent forgetPwsIntent = new Intent(context, ForgetPayPwsActivity.class);
                startActivity(forgetPwsIntent);
                break;
            case R.id.password_view:
                // Tapping the PIN field reopens the keypad only if it was hidden.
                if (keyboardView.getVisibility() == View.VISIBLE) {
                    return;
                }
                keyboardView.show();
                break;
            default:
                break;
        }
    }


    @Override
    public void onKeyClick(int index, String mKeyValue) {
        // bindViews can return before creating the builder, so it is made here if needed.
        if (pinBuilder == null) {
            pinBuilder = new StringBuilder();
        }
        // Once six digits are in, the payment has been sent, so further keys are ignored. For
        // example, the sixth press takes the length from 5 to 6 and submits, and a seventh press
        // returns here.
        if (pinBuilder.length() == 6) {
            return;
        }
        pinBuilder.append(mKeyValue);
        passwordView.setPoints(pinBuilder);

        if (pinBuilder.length() == 6) {
            // 提交支付
            submitPayment();
        }
    }

    @Override
    public void onDeleteClick() {
        // Deleting on an empty PIN does nothing.
        if (pinBuilder == null || pinBuilder.length() == 0) {
            return;
        }
        pinBuilder.setLength(pinBuilder.length() - 1);
        passwordView.setPoints(pinBuilder);
    }


    /**
     * Shows the loading dialog, then builds the request fields in a TreeMap, so they iterate in
     * key order. The nonce is built from the account id and the order's nonce. The PIN is sent
     * only as the output of AppUtils.encryptPassword. SubmitPaymentCallback gets this dialog and
     * the context to handle the reply.
     */
    private void submitPayment() {
        showRequesting();
        Map<String, String> p = new TreeMap<>();
        p.put("accountId", UserManager.getInstance().getAccountId());
        p.put("nonce", AppUtils.buildNonce(UserManager.getInstance().getAccountId(), topUpModule.getNonce()));
        p.put("productId", selectedProduct.getProductId());

        p.put("district", topUpModule.getCountryCode());
        p.put("mobileNo", topUpModule.getMobileNo());
        p.put("payPassword", AppUtils.encryptPassword(pinBuilder.toString()));

        ((ApiRequest) ((ApiRequest) HttpClient.getInstance().newRequest(ApiConfig.getTopUpPayUrl()))
                .params(p))
                .execute(new SubmitPaymentCallback(this, context));

    }


    /**
     * Returns early if a loading dialog is already showing, so repeated calls never stack dialogs.
     * Cancelable is off, so the user can't close it by hand while a request runs.
     */
    public void showProgress(String message) {
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }
        progressDialog = new LoadingDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Shows the loading dialog with the shared "requesting" text.
     */
    public void showRequesting() {
        showProgress(context.getString(R.string.requesting));
    }


    /**
     * Does nothing when no loading dialog exists or it is already hidden.
     */
    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

}
