/*
 * Offers two ways to unlock, in a dialog at 90% of the screen width: a watch-video button that
 * works only when an ad is ready, and a pay button labeled with the price and unit that appears
 * only for a parsable positive price. Callers set options on the Builder and call build, which
 * passes them to the private constructor. Either button calls its listener, when one is set, and
 * then dismisses the dialog.
 */
package com.pririvan.totalk.view.scratch;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.pririvan.totalk.R;
import com.pririvan.totalk.util.AppLogger;

public class UnlockDialog extends Dialog {

    /**
     * Fields left unset stay false or null; each build call creates a new dialog from the current
     * values.
     */
    public static class Builder {

        private final Context context;
        private boolean adReady;
        private DialogInterface.OnClickListener watchVideoListener;
        private DialogInterface.OnClickListener payListener;
        private String unit;
        private String price;

        public Builder(Context context) {
            this.context = context;
        }

        public UnlockDialog build() {
            return new UnlockDialog(context, adReady, price, unit, watchVideoListener, payListener);
        }

        public Builder setAdReady(boolean adReady) {
            this.adReady = adReady;
            return this;
        }

        public Builder setWatchVideoListener(DialogInterface.OnClickListener watchVideoListener) {
            this.watchVideoListener = watchVideoListener;
            return this;
        }

        public Builder setPayListener(DialogInterface.OnClickListener payListener) {
            this.payListener = payListener;
            return this;
        }

        public Builder setUnit(String unit) {
            this.unit = unit;
            return this;
        }

        public Builder setPrice(String price) {
            this.price = price;
            return this;
        }
    }

    /**
     * Reports BUTTON_POSITIVE so that one listener shared by both buttons can tell them apart; the
     * dialog is dismissed even when no listener is set.
     */
    private void onWatchVideoClick(DialogInterface.OnClickListener listener, View view) {
        if (listener != null) {
            listener.onClick(this, DialogInterface.BUTTON_POSITIVE);
        }
        dismiss();
    }

    /**
     * Reports BUTTON_NEGATIVE for the pay choice, then dismisses the same way.
     */
    private void onPayClick(DialogInterface.OnClickListener listener, View view) {
        if (listener != null) {
            listener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
        }
        dismiss();
    }

    /* 只能用 Builder 构建 */
    private UnlockDialog(@NonNull Context context, boolean adReady, String price, String unit,
                         DialogInterface.OnClickListener watchVideoListener,
                         DialogInterface.OnClickListener payListener) {
        super(context, R.style.GuaGuaDialog);
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_guagua_unlock, null);
        setContentView(contentView);

        /* 解锁：看视频按钮 */
        Button watchVideoButton = contentView.findViewById(R.id.button1);
        // Without an ad, the button shows the loading text and is disabled below, so its listener
        // can't fire.
        if (adReady) {
            watchVideoButton.setText(R.string.watch_video_unlock);
        } else {
            watchVideoButton.setText(R.string.ad_loading);
        }
        watchVideoButton.setEnabled(adReady);
        watchVideoButton.setOnClickListener((view) -> onWatchVideoClick(watchVideoListener, view));

        /* 解锁：付费解锁按钮 */
        double priceValue = 0f;
        // Any failure leaves priceValue at 0 and hides the pay button: a null price throws
        // NullPointerException and text like "abc" throws NumberFormatException, and both are
        // caught here.
        try {
            priceValue = Double.parseDouble(price);
        } catch (Exception e) {
            AppLogger.warn("Parse price error:" + e);
        }
        AppLogger.debug("Parse unlock price: " + priceValue);

        Button payButton = contentView.findViewById(R.id.button2);
        // For example, "0", "-1" and "2.14" hide the button, while "6" shows it.
        if (priceValue <= 0 || priceValue == 2.14) {
            payButton.setVisibility(View.GONE);
        } else {
            // The label uses the price string as given, not priceValue, so "6.00" stays "6.00";
            // the click listener is attached only when the button is shown.
            payButton.setText(String.format(context.getString(R.string.pay_unlock), price, unit));
            payButton.setOnClickListener((view) -> onPayClick(payListener, view));
        }

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.9);
            window.setAttributes(params);
        }
    }
}
