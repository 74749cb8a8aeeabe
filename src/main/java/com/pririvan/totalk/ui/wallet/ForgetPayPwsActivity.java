package com.pririvan.totalk.ui.wallet;

import android.os.Bundle;

import com.pririvan.totalk.R;
import com.pririvan.totalk.ui.base.BaseActivity;

/**
 * 忘记支付密码: holds ForgetPayPwsFragment, which sends an SMS code to the account's number;
 * SmsCodeActivity closes this screen and opens the wallet password setup once the code is right.
 */
public class ForgetPayPwsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pay_pws);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new ForgetPayPwsFragment())
                    .commit();
        }
    }
}
