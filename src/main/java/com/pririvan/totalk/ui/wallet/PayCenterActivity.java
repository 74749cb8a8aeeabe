/*
 * Shows the wallet settings screen, whose only active row is for the payment password. The row
 * label and the screen it opens depend on whether AppConfig says a trade password is already set.
 * With no password the row opens SetWalletPasswordActivity; otherwise it opens
 * ModifyPayPasswordActivity. The label is refreshed in onResume, so it changes after the user
 * comes back from setting a password.
 */
package com.pririvan.totalk.ui.wallet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.view.HorizontalView;
import com.safedk.android.utils.Logger;

/**
 * 钱包
 */

public class PayCenterActivity extends BaseActivity implements View.OnClickListener {


    /**
     * 支付密码
     */
    private HorizontalView mHvPwd;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hv_pay_pwd:
                // The same flag that picks the label in onResume picks the screen to open here.
                if (!AppConfig.getInstance().isConfigTradePwd()) {
                    safedkStartActivity(this, new Intent(this, SetWalletPasswordActivity.class));
                } else {
                    safedkStartActivity(this, new Intent(this, ModifyPayPasswordActivity.class));
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_centre);
        mHvPwd = findViewById(R.id.hv_pay_pwd);
        mHvPwd.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Done on every resume, not only in onCreate, so the label updates after
        // SetWalletPasswordActivity sets the flag and finishes.
        if (AppConfig.getInstance().isConfigTradePwd()) {
            mHvPwd.setTextLeft(getResources().getString(R.string.pay_pwd_modify));
        } else {
            mHvPwd.setTextLeft(getResources().getString(R.string.set_transaction_password));
        }

    }

    /**
     * Logs the call through SafeDK, then starts the activity unless the intent is null.
     */
    public static void safedkStartActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
