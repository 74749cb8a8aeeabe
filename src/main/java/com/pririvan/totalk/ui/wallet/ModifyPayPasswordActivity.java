/*
 * Checks the three password fields locally, then sends the account id and both passwords, hashed
 * with md5Upper, to the wallet modify URL. The screen closes on success. The forget link skips all
 * checks and only opens the reset flow.
 */
package com.pririvan.totalk.ui.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.ToastUtils;

import java.util.TreeMap;

/**
 * 修改支付密码: the current wallet password and the new one twice, sent to
 * /account/wallet/password/modify. A forgotten password goes through ForgetPayPwsActivity;
 * SetWalletPasswordActivity closes this screen when a new password is set there.
 */
public class ModifyPayPasswordActivity extends BaseActivity implements View.OnClickListener {

    private EditText mOldPasswordEt;
    private EditText mPasswordEt;
    private EditText mPasswordEtAgain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_pay_password);
        mOldPasswordEt = findViewById(R.id.edit_old_trade_password);
        mPasswordEt = findViewById(R.id.edit_set_trade_password);
        mPasswordEtAgain = findViewById(R.id.edit_again_set_trade_password);
        findViewById(R.id.set_pwd_btn).setOnClickListener(this);
        findViewById(R.id.forget_pwd_tv).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only two views get this listener, so any click other than the forget link comes from the
        // set button.
        if (v.getId() == R.id.forget_pwd_tv) {
            startActivity(new Intent(this, ForgetPayPwsActivity.class));
            return;
        }
        String oldPassword = mOldPasswordEt.getText().toString();
        String password = mPasswordEt.getText().toString();
        // All three fields need at least 6 characters. For example, "12345" in any one of them
        // shows set_trade_password and sends nothing.
        if (oldPassword.length() < 6 || password.length() < 6 || mPasswordEtAgain.getText().length() < 6) {
            ToastUtils.showResId(R.string.set_trade_password);
        } else if (!TextUtils.equals(password, mPasswordEtAgain.getText())) {
            ToastUtils.showResId(R.string.pwd_inconsistency);
        } else {
            modifyPassword(oldPassword, password);
        }
    }

    private void modifyPassword(String oldPassword, String password) {
        // A TreeMap hands the keys to setSecurityParams in sorted order.
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        // Both passwords go into the request hashed, not as typed.
        params.put("oldPassword", AppUtils.md5Upper(oldPassword));
        params.put("password", AppUtils.md5Upper(password));
        ApiHelper.newRequestBuilder().setUrl(ApiUrls.getWalletPasswordModifyUrl()).setSecurityParams(params).enqueue(new ResultCallback() {
            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onRequestEnd() {
                // Closes the progress opened in onStart.
                dismissProgress();
            }

            @Override
            public void onSuccess(String result) {
                // Success ends the screen, so the caller sees it close.
                ToastUtils.showResId(R.string.pwd_setup_success);
                finish();
            }

            @Override
            public void onFailure2(ApiResultException exception2) {
                // On failure the screen stays open with the fields as typed and shows the server's
                // message.
                ToastUtils.showShort(exception2.getMessage());
            }
        });
    }
}
