package com.pririvan.totalk.ui.me;

import android.os.Bundle;
import android.widget.TextView;

import com.pririvan.totalk.R;
import com.pririvan.totalk.ui.base.BaseActivity;

/**
 * Opened by VIPDialogFragment when the VIP subscription is paid: says so; OK closes it.
 */
public class PayVipEndActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_result);
        ((TextView) findViewById(R.id.tv_success)).setText(R.string.vip_pay_end);
        findViewById(R.id.btn_ok).setOnClickListener(v -> finish());
    }
}
