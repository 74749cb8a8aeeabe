/*
 * Runs an email check before a payment password reset. On open it posts the account id so a code
 * is sent to the address shown from AppConfig, and each successful send restarts a countdown that
 * hides the resend link until it ends. The code is typed into four fields whose watchers move
 * focus forward on input and back on deletion, and submit the joined text once it is exactly four
 * characters long. A successful verification opens SetWalletPasswordActivity and finishes this
 * screen. The countdown runs on a Handler made on the first successful send, and onDestroy removes
 * its pending ticks.
 */
package com.pririvan.totalk.ui;

import com.pririvan.totalk.ui.wallet.SetWalletPasswordActivity;
import com.pririvan.totalk.ui.base.BaseActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.network.Api;
import com.pririvan.totalk.network.ApiException;
import com.pririvan.totalk.network.PostBuilder;
import com.pririvan.totalk.network.StringCallback;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.ToastUtils;

import java.util.TreeMap;

/**
 * Send a verification email to the user's mailbox. After opening the email, enter the verification code to reset the password.
 */
public class SendResetPayPwdEmailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The only message the countdown handler schedules; any other message just resets it.
     */
    private static final int MSG_COUNTDOWN = 0x01;
    /**
     * Starting count; each tick decrements before display, so the first text shown is 59.
     */
    private static final int COUNTDOWN_SECONDS = 60;

    private EditText code1Edit;
    private EditText code2Edit;
    private EditText code3Edit;
    private EditText code4Edit;
    private TextView countdownView;
    private TextView resendView;
    /**
     * Created on the first successful send and reused for every resend.
     */
    private CountdownHandler countdownHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_send_pay_pwd_email);
        TextView emailTextView = findViewById(R.id.email_tv);
        String emailAddress = AppConfig.getInstance().getEmailAddress();
        emailTextView.setText(emailAddress);

        code1Edit = findViewById(R.id.edit_1);
        code2Edit = findViewById(R.id.edit_2);
        code3Edit = findViewById(R.id.edit_3);
        code4Edit = findViewById(R.id.edit_4);
        countdownView = findViewById(R.id.text_countdown);
        resendView = findViewById(R.id.text_resend);

        code1Edit.addTextChangedListener(new PwdInputWatcher(1));
        code2Edit.addTextChangedListener(new PwdInputWatcher(2));
        code3Edit.addTextChangedListener(new PwdInputWatcher(3));
        code4Edit.addTextChangedListener(new PwdInputWatcher(4));
        resendView.setOnClickListener(this);

        // The first email is sent on open; later sends come from clicks on the resend view.
        sendVerifyEmail();
    }

    /**
     * Concatenates the four fields in order; the watchers compare its length with 4 to decide
     * whether to submit.
     */
    public String getVerifyCode() {
        String code1 = code1Edit.getText().toString();
        String code2 = code2Edit.getText().toString();
        String code3 = code3Edit.getText().toString();
        String code4 = code4Edit.getText().toString();
        return code1 + code2 + code3 + code4;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.text_resend) {
            sendVerifyEmail();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppUtils.hideKeyboard(this, code1Edit);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Update countdown view.
     *
     * @return true if need to display the countdown, false otherwise.
     */
    private boolean updateCountdown(int countdownSeconds) {
        // Positive seconds show the countdown text and hide the resend link; zero or below swaps
        // them back. Visibility is only set when it differs from the wanted state.
        if (countdownSeconds > 0) {
            if (countdownView.getVisibility() != View.VISIBLE) {
                countdownView.setVisibility(View.VISIBLE);
            }
            if (resendView.getVisibility() == View.VISIBLE) {
                // INVISIBLE rather than GONE keeps the view's space, so the two views swap without
                // the layout shifting.
                resendView.setVisibility(View.INVISIBLE);
            }
            countdownView.setText(getString(R.string.countdown_resend, countdownSeconds));
            return true;
        } else {
            if (countdownView.getVisibility() == View.VISIBLE) {
                countdownView.setVisibility(View.INVISIBLE);
            }
            if (resendView.getVisibility() != View.VISIBLE) {
                resendView.setVisibility(View.VISIBLE);
            }
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending ticks are removed so handleMessage does not update views after the activity is
        // destroyed.
        if (countdownHandler != null && countdownHandler.hasMessages(MSG_COUNTDOWN)) {
            countdownHandler.removeMessages(MSG_COUNTDOWN);
        }
    }

    private class PwdInputWatcher implements TextWatcher {
        /**
         * 1-based position of the watched field, which picks where focus goes next.
         */
        private int index;

        public PwdInputWatcher(int index) {
            this.index = index;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Input moves focus to the next field and deletion to the previous one; field 1 has no
            // previous field and field 4 no next one. Each field that receives input checks the
            // joined code, so whichever field completes four characters calls verifyCode.
            switch (index) {
                case 1: {
                    if (s != null && s.length() >= 1) {
                        code2Edit.requestFocus();
                        if (getVerifyCode().length() == 4) {
                            verifyCode();
                        }
                    }
                    break;
                }
                case 2: {
                    if (s != null && s.length() >= 1) {
                        code3Edit.requestFocus();
                        if (getVerifyCode().length() == 4) {
                            verifyCode();
                        }
                    } else {
                        code1Edit.requestFocus();
                    }
                    break;
                }
                case 3: {
                    if (s != null && s.length() >= 1) {
                        code4Edit.requestFocus();
                        if (getVerifyCode().length() == 4) {
                            verifyCode();
                        }
                    } else {
                        code2Edit.requestFocus();
                    }
                    break;
                }
                case 4: {
                    if (s != null && s.length() >= 1) {
                        if (getVerifyCode().length() == 4) {
                            verifyCode();
                        }
                    } else {
                        code3Edit.requestFocus();
                    }
                    break;
                }
            }
        }
    }

    private class CountdownHandler extends Handler {
        private int countdownSeconds = COUNTDOWN_SECONDS;

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_COUNTDOWN) {
                // Decrement comes before display: 60 becomes 59 on the first tick, and the tick
                // that reaches 0 shows the resend link and resets the count.
                countdownSeconds--;
                if (updateCountdown(countdownSeconds)) {
                    // The next tick comes one second later; the chain stops once updateCountdown
                    // returns false.
                    sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
                } else {
                    reset();
                }
            } else {
                reset();
            }
        }

        /**
         * Restores the full count and drops any pending tick, so a restart never leaves two tick
         * chains running.
         */
        void reset() {
            countdownSeconds = COUNTDOWN_SECONDS;
            if (hasMessages(MSG_COUNTDOWN)) {
                removeMessages(MSG_COUNTDOWN);
            }
        }
    }

    /**
     * Send verification code to user's mailbox
     */
    private void sendVerifyEmail() {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());

        Api.getPostBuilder().setUrl(ApiUrls.getEmailCodeSendUrl())
                .securityPost(this, params).execute(new StringCallback(this) {
            @Override
            public void onStart() {
                SendResetPayPwdEmailActivity.this.showProgress();
            }

            @Override
            public void onFinish() {
                SendResetPayPwdEmailActivity.this.dismissProgress();
            }

            @Override
            public void onSuccess(String result) {
                if (countdownHandler == null) {
                    countdownHandler = new CountdownHandler();
                }
                // Resetting first makes a resend during a running countdown start again from 60.
                countdownHandler.reset();
                // The first tick runs at once, so the countdown text appears with no one-second
                // delay.
                countdownHandler.sendEmptyMessage(MSG_COUNTDOWN);
            }

            @Override
            public void onError(ApiException exception) {
                // No countdown starts when the send fails.
                ToastUtils.showShort(exception.getMessage());
            }
        });
    }

    /**
     * Verify the verification code from the user's mailbox
     */
    private void verifyCode() {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("verifyCode", getVerifyCode());

        Api.getPostBuilder().setUrl(ApiUrls.getEmailCodeVerifyUrl())
                .securityPost(this, params).execute(new StringCallback(this) {
            @Override
            public void onStart() {
                SendResetPayPwdEmailActivity.this.showProgress();
            }

            @Override
            public void onFinish() {
                SendResetPayPwdEmailActivity.this.dismissProgress();
            }

            @Override
            public void onSuccess(String result) {
                // The next screen sets the new password; this one is finished so the back key does
                // not return to it.
                startActivity(new Intent(SendResetPayPwdEmailActivity.this, SetWalletPasswordActivity.class));
                finish();
            }

            @Override
            public void onError(ApiException exception) {
                ToastUtils.showShort(exception.getMessage());
            }
        });
    }
}
