/*
 * Shows the account's wallet balance address as a QR code, with the address also written out as
 * text. onCreate reads the address from AppConfig; if one is present, a QrCodeTask renders it off
 * the main thread. If not, fetchCode requests extra data, and on success setCodeImg reads the
 * address from AppConfig again and renders it, otherwise a default image is shown. A progress
 * dialog is shown before each render and dismissed by the task's result or by setDefaultCodeImg.
 * The copy button copies mCodeString, and the other link opens the recharge description page.
 */
package com.pririvan.totalk.ui.wallet;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.ObjectHttpCallback;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.ClipboardAssistance;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.vo.ExtraVO;
import com.google.zxing.WriterException;

import java.lang.ref.WeakReference;

/**
 * 钱包收款二维码页面
 */

public class WalletAddressActivity extends BaseActivity implements View.OnClickListener {
    private ImageView mCodeImg;
    private TextView mCodeTV;
    /**
     * Shared with QrCodeTask, which both encodes it and writes it out as text. It is also what the
     * copy button copies, so it stays empty when no address could be obtained.
     */
    private String mCodeString;

    /**
     * 生成并设置二维码
     */
    private void setCodeImg() {
        // Runs after fetchExtra succeeds. If AppConfig still has no address, the default image is
        // shown instead of starting a task.
        mCodeString = AppConfig.getInstance().getBalanceAddress();
        if (!TextUtils.isEmpty(mCodeString)) {
            showProgress();
            new QrCodeTask(this).execute(mCodeString);
        } else {
            setDefaultCodeImg();
        }
    }

    public void fetchCode() {
        ApiHelper.fetchExtra(new ObjectHttpCallback<ExtraVO>(ExtraVO.class) {

            @Override
            public void onBodyParsed(ExtraVO data) {
                setCodeImg();
            }

            @Override
            public void onFailure2(ApiResultException e) {
                WalletAddressActivity.this.setDefaultCodeImg();
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.copy_address_btn:
                // The boolean returned by copyToClipboard alone chooses between the success and
                // error toasts.
                boolean b = ClipboardAssistance.copyToClipboard(this, mCodeString);
                if (b) {
                    ToastUtils.showResId(R.string.copy_success);
                } else {
                    ToastUtils.showResId(R.string.copy_error);
                }
                break;
            case R.id.look_reason:
                ApiHelper.openWebView(this, ApiUrls.getWalletRechargeDescUrl());
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_address);
        mCodeImg = findViewById(R.id.code_img);
        mCodeTV = findViewById(R.id.code_tv);
        TextView recharge_desc = findViewById(R.id.recharge_desc);
        recharge_desc.setText(AppConfig.getInstance().getWalletTradeDesc());
        TextView look_reason = findViewById(R.id.look_reason);
        Button copyAddrBtn = findViewById(R.id.copy_address_btn);
        copyAddrBtn.setOnClickListener(this);
        look_reason.setOnClickListener(this);
        mCodeString = AppConfig.getInstance().getBalanceAddress();
        if (!TextUtils.isEmpty(mCodeString)) {
            showProgress();
            new QrCodeTask(this).execute(mCodeString);
        } else {
            this.fetchCode();
        }
    }

    public void setDefaultCodeImg() {
        mCodeImg.setImageResource(R.drawable.default_code_img);
        dismissProgress();
    }

    /**
     * Static, with only a WeakReference to the activity, so a pending task does not keep a closed
     * activity in memory. Being nested, it can still set the activity's private views.
     */
    private static class QrCodeTask extends AsyncTask<String, String, Bitmap> {
        private WeakReference<WalletAddressActivity> activityRef;

        QrCodeTask(WalletAddressActivity context) {
            activityRef = new WeakReference<>(context);
        }

        private void applyStyle(SpannableStringBuilder builder, int start, int end) {
            builder.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(Color.parseColor("#19b4f5")), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            builder.setSpan(new AbsoluteSizeSpan(14, true), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            try {
                WalletAddressActivity activity = activityRef.get();
                if (activity != null) {
                    // Skips encoding when the activity is finishing or destroyed. The null result
                    // then leads onPostExecute to return or to show nothing.
                    if (activity.isFinishing()) {
                        return null;
                    }
                    if (activity.isDestroyed()) {
                        return null;
                    }
                    // The QR side is two-thirds of the screen width in pixels, multiplied before
                    // the integer divide. For example, 1080 × 2 / 3 gives a 720 × 720 bitmap.
                    int windowWidth = (App.instance().getResources().getDisplayMetrics().widthPixels * 2 / 3);
                    return AppUtils.createQrCode(strings[0], windowWidth, windowWidth);
                }
            } catch (WriterException e) {
                // An encoding failure falls through to return null, which onPostExecute turns into
                // the default image.
                AppLog.error("MyAsyncTask: " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            WalletAddressActivity activity = activityRef.get();
            if (activity != null) {
                try {
                    if (activity.isFinishing()) {
                        return;
                    }
                    if (activity.isDestroyed()) {
                        return;
                    }

                    // A null bitmap, from an encoding error or a skipped render, shows the default
                    // image. setDefaultCodeImg also dismisses the progress dialog.
                    if (bitmap != null) {
                        activity.mCodeImg.setImageBitmap(bitmap);
                        activity.dismissProgress();
                    } else {
                        activity.setDefaultCodeImg();
                    }
                    SpannableStringBuilder spanBuilder = new SpannableStringBuilder(activity.mCodeString);
                    // Highlights the characters at index 2–5 and the last four. For example,
                    // "0x1a2b...9f8e" highlights "1a2b" and "9f8e". An address shorter than six
                    // characters makes setSpan throw, and the catch then shows the plain text.
                    applyStyle(spanBuilder, 2, 6);
                    applyStyle(spanBuilder, spanBuilder.length() - 4, spanBuilder.length());
                    activity.mCodeTV.setText(spanBuilder);
                } catch (Exception e) {
                    activity.mCodeTV.setText(activity.mCodeString);
                    e.printStackTrace();
                }
            }
        }
    }
}
