/*
 * Shows a dialog for choosing how much PT to exchange, always in multiples of a fixed step, and
 * submits that amount to the wallet exchange endpoint. The constructor reads the balance and then
 * calls initView, which picks the largest step multiple the balance covers and sets which buttons
 * are enabled. The add and subtract taps move the amount one step at a time and call
 * refreshAmount. The OK button posts the amount; on success the dialog closes and the listener is
 * told.
 */
package com.pririvan.totalk.ui.wallet;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.view.LoadingDialog;

import java.math.BigDecimal;
import java.util.TreeMap;

/**
 * 兑换窗口
 */
public class ExchangeDialog extends Dialog implements View.OnClickListener {


    private Context context;

    private OnExchangeListener listener;


    private TextView getDctTv;

    private TextView userPtTv;

    private RelativeLayout subtractLayout;

    private RelativeLayout addLayout;

    /**
     * Kept as text and parsed on each use; it is also compared to amount with TextUtils.equals, so
     * amount must print with no decimal part for that match to work.
     */
    private String step = "1000";

    /**
     * Currently selected amount as plain digits, for example "3000"; it is "0" when the balance is
     * below one step.
     */
    private String amount;

    /**
     * Parsed from the configured balance text after removing the " PT" suffix; the BigDecimal
     * constructor throws NumberFormatException if what remains is not a number.
     */
    private BigDecimal balance;

    private LoadingDialog progressDialog;

    public ExchangeDialog(@NonNull Context context, OnExchangeListener listener) {
        super(context, R.style.GuaGuaDialog);
        this.context = context;
        this.listener = listener;
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_exchange_dct, null);
        setContentView(view);
        // Must be set before initView, which reads balance to work out the starting amount.
        balance = new BigDecimal(AppConfig.getInstance().getBalancePt().replace(" PT", ""));
        initView(view);
        setCancelable(true);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            // Sets the dialog to 90% of the screen width.
            lp.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.9);
            window.setAttributes(lp);
            window.setGravity(Gravity.CENTER);
        }
    }


    /**
     * Sends accountId and amount through setSecurityParams; the progress dialog opens in onStart
     * and closes in onRequestEnd.
     */
    private void submitExchange() {
        TreeMap params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("amount", amount);
        ApiHelper.newRequestBuilder().setUrl(ApiUrls.getWalletExchangeUrl()).setSecurityParams(params).enqueue(new ResultCallback() {
            @Override
            public void onRequestEnd() {
                dismissProgress();
            }

            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onSuccess(String result) {
                ToastUtils.showResId(R.string.success);
                // Closes the dialog first and then calls back, so the listener runs after the
                // dialog is gone.
                dismiss();
                if (listener != null) {
                    listener.onExchangeSuccess();
                }
            }

            @Override
            public void onFailure2(ApiResultException exception2) {
                // On failure the dialog stays open with the same amount, so the user can try
                // again.
                ToastUtils.showShort(exception2.getMessage());
            }
        });
    }

    private void initView(View view) {
        Button submitBtn = view.findViewById(R.id.btn_ok);
        subtractLayout = view.findViewById(R.id.subtract_layout);
        addLayout = view.findViewById(R.id.add_layout);
        getDctTv = view.findViewById(R.id.get_dct_tv);
        userPtTv = view.findViewById(R.id.user_pt_tv);
        subtractLayout.setOnClickListener(this);
        addLayout.setOnClickListener(this);
        submitBtn.setOnClickListener(this);


        // If the balance cannot cover one step, both stepper buttons and submit are disabled and
        // "0" is shown.
        if (balance.compareTo(new BigDecimal(step)) < 0) {
            addLayout.setEnabled(false);
            subtractLayout.setEnabled(false);
            amount = "0";
            refreshAmount();
            submitBtn.setEnabled(false);
            return;
        } else {
            // Rounds down to a whole number of steps: balance 3700.5 gives 3 steps, setScale(0)
            // turns it into "3", and times 1000 gives "3000".
            amount = balance.divideToIntegralValue(new BigDecimal(step)).setScale(0, BigDecimal.ROUND_DOWN).multiply(new BigDecimal(step)).toString();
            refreshAmount();
            // The starting amount is already the largest allowed, so add starts disabled.
            addLayout.setEnabled(false);
            // With balance 1500 the amount is "1000", equal to step, so subtract is disabled as
            // well.
            if (TextUtils.equals(step, amount)) {
                subtractLayout.setEnabled(false);
            }
        }

    }

    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void showProgress() {
        if (context == null) {
            return;
        }
        // A new LoadingDialog is made on each call; dismissProgress only closes the latest one.
        progressDialog = new LoadingDialog(context);
        progressDialog.setCancelable(true);
        progressDialog.setMessage(context.getString(R.string.requesting));
        try {
            progressDialog.show();
        } catch (Exception e) {
            AppLog.warn("showProgress error: " + e.getMessage());
        }

    }

    public void refreshAmount() {
        if (context == null) {
            return;
        }
        String dct = amount + " PT";
        getDctTv.setText(dct);
        // The same amount goes into both labels: with the " PT" suffix, and through the use_pt
        // format string.
        userPtTv.setText(String.format(context.getResources().getString(R.string.use_pt), amount));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_layout:
                // Example with balance 3700: amount 2000 becomes 3000, and the next step (4000) is
                // more than 3700, so add is disabled.
                BigDecimal addLast = new BigDecimal(amount).add(new BigDecimal(step));
                amount = addLast.toString();
                refreshAmount();
                if (balance.compareTo(addLast.add(new BigDecimal(step))) < 0) {
                    addLayout.setEnabled(false);
                }
                subtractLayout.setEnabled(true);

                break;

            case R.id.subtract_layout:

                // Example: amount 2000 becomes "1000", which equals step, so subtract is disabled;
                // add is enabled again since the amount is now below the top.
                amount = new BigDecimal(amount).subtract(new BigDecimal(step)).toString();
                refreshAmount();
                if (TextUtils.equals(step, amount)) {
                    subtractLayout.setEnabled(false);
                }

                addLayout.setEnabled(true);
                break;

            case R.id.btn_ok:
                submitExchange();
                break;

        }
    }

    /**
     * Called only after the exchange request succeeds.
     */
    public interface OnExchangeListener {
        void onExchangeSuccess();
    }
}
