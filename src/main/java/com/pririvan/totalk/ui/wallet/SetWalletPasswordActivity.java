/*
 * Lets the user set a trade password by typing it twice. A tap on the button checks both fields,
 * then sends the value from AppUtils.md5Upper(password) with the account id to the password-set
 * endpoint. On success it marks the password as set in AppConfig, closes any
 * ModifyPayPasswordActivity, and finishes. A length or mismatch problem, or a failed request,
 * shows a toast; a mismatch or a failed request also clears both fields.
 */
package com.pririvan.totalk.ui.wallet;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pririvan.totalk.AppLifecycleManager;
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
 * 设置交易密码
 */
public class SetWalletPasswordActivity extends BaseActivity implements View.OnClickListener {

    private EditText mPasswordEt;
    private EditText mPasswordEtAgain;


    /**
     * Empties both fields and puts the cursor back in the first one.
     */
    public void clearInput() {
        mPasswordEt.setText("");
        mPasswordEtAgain.setText("");
        mPasswordEt.requestFocus();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.set_pwd_btn:
                // Both fields need at least 6 characters; if one is short, the toast asks again
                // and the typed text is kept.
                if (mPasswordEt.getText() == null || mPasswordEt.getText().length() < 6
                        || mPasswordEtAgain.getText() == null || mPasswordEtAgain.getText().length() < 6) {
                    ToastUtils.showResId(R.string.set_trade_password);
                } else if (!TextUtils.equals(mPasswordEt.getText(), mPasswordEtAgain.getText())) {
                    ToastUtils.showResId(R.string.pwd_inconsistency);
                    clearInput();
                } else {
                    // By this point both fields are equal, so using the second one gives the same
                    // value.
                    setPassword(mPasswordEtAgain.getText().toString());
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_wallet_password);
        this.mPasswordEt = findViewById(R.id.edit_set_trade_password);
        this.mPasswordEtAgain = findViewById(R.id.edit_again_set_trade_password);

        Button btnsetPassword = findViewById(R.id.set_pwd_btn);

        btnsetPassword.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {

        super.onPause();
        // Hides the keyboard when the screen loses focus.
        AppUtils.hideKeyboard(this, mPasswordEt);
    }


    public void setPassword(String password) {
        TreeMap params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        // Sends the value from AppUtils.md5Upper, not the typed text.
        params.put("password", AppUtils.md5Upper(password));

        ApiHelper.newRequestBuilder().setUrl(ApiUrls.getWalletPasswordSetUrl()).setSecurityParams(params).enqueue(new ResultCallback() {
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
                ToastUtils.showResId(R.string.pwd_setup_success);
                // Sets the flag that PayCenterActivity reads in onResume, so its row switches to
                // the modify label.
                AppConfig.getInstance().setConfigTradePwd("Y");
                // Closes any open ModifyPayPasswordActivity, so going back does not return to it.
                AppLifecycleManager.getInstance().finishActivitiesOfClass(ModifyPayPasswordActivity.class);

                SetWalletPasswordActivity.this.finish();
            }

            @Override
            public void onFailure2(ApiResultException exception2) {
                // Clears the fields on failure so the user enters the password again.
                clearInput();
                ToastUtils.showShort(exception2.getMessage());
            }
        });
    }


}
