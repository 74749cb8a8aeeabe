/*
 * Lets the user set a trade password. Both fields must hold at least six characters and match;
 * submitPassword then posts the account id with the password passed through
 * CommonUtils.encryptPassword. On success it stores the configured flag in AppConfig, closes
 * ModifyPayPasswordActivity through ActivityTracker and finishes itself; a mismatch or a server
 * error clears both fields and puts focus back on the first one.
 */
package com.pririvan.totalk.ui;

import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pririvan.totalk.ActivityTracker;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.network.Api;
import com.pririvan.totalk.network.ApiException;
import com.pririvan.totalk.network.PostBuilder;
import com.pririvan.totalk.network.StringCallback;
import com.pririvan.totalk.util.CommonUtils;
import com.pririvan.totalk.util.ToastUtils;

import java.util.TreeMap;

/**
 * Trading password Settings
 */
public class SetWalletPasswordActivity extends BaseActivity implements View.OnClickListener {
    private EditText passwordEdit;
    private EditText confirmEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_set_wallet_password);

        passwordEdit = findViewById(R.id.edit_set_trade_password);
        confirmEdit = findViewById(R.id.edit_again_set_trade_password);
        Button submitButton = findViewById(R.id.set_pwd_btn);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.set_pwd_btn) {
            // Each field needs six or more characters; a shorter entry shows a hint and keeps what
            // was typed.
            if(passwordEdit.getText() == null || passwordEdit.getText().length() < 6 ||
                confirmEdit.getText() == null || confirmEdit.getText().length() < 6){
                ToastUtils.show(R.string.set_trade_password);
                return;
            }
            // TextUtils.equals compares the characters of the two Editables, not the objects
            // themselves.
            if (!TextUtils.equals(passwordEdit.getText(), confirmEdit.getText())) {
                ToastUtils.show(R.string.pwd_inconsistency);
                clearInputs();
                return;
            }
            // The confirmation text is sent; it equals the first field at this point.
            submitPassword(confirmEdit.getText().toString());
        }
    }

    /**
     * Submit password to server. If it succeeds, mark the trade password as set and close this
     * and the modify password page.
     */
    public void submitPassword(String password) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId(this));
        params.put("password", CommonUtils.encryptPassword(password));
        ((PostBuilder) Api.getPostBuilder().url(ApiUrls.getSetTradePasswordUrl(this)))
                .params(SetWalletPasswordActivity.this, params).execute(new StringCallback(SetWalletPasswordActivity.this) {
            @Override
            public void onStart() {
                SetWalletPasswordActivity.this.showLoading();
            }

            @Override
            public void onFinish() {
                SetWalletPasswordActivity.this.hideLoading();
            }

            @Override
            public void onSuccess(String result) {
                ToastUtils.show(R.string.pwd_setup_success);
                // The flag is stored before closing, so later reads from AppConfig see the trade
                // password as set.
                AppConfig.getInstance().setTradePwdConfigured(SetWalletPasswordActivity.this, "Y");
                // The modify page is closed as well, so going back after success does not land on
                // it.
                ActivityTracker.getInstance().finishActivity(ModifyPayPasswordActivity.class);
                finish();
            }

            @Override
            public void onError(ApiException exception) {
                // After a server error both fields are emptied, so the password has to be typed
                // twice again.
                clearInputs();
                ToastUtils.show(exception.getMessage());
            }
        });
    }

    public void clearInputs() {
        passwordEdit.setText("");
        confirmEdit.setText("");
        // Focus returns to the first field so new input starts there.
        passwordEdit.requestFocus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        CommonUtils.hideKeyboard(this, passwordEdit);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up button is routed through onBackPressed instead of calling finish directly.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
