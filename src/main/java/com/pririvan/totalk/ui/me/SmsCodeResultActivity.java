/*
 * Shows the confirmation screen that follows a mobile number change. The tip text is filled with
 * the mobile number currently held in AppConfig, and the Done button finishes the activity.
 */
package com.pririvan.totalk.ui.me;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.ui.base.BaseActivity;

public class SmsCodeResultActivity extends BaseActivity implements View.OnClickListener {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_mobile_modify3);
        TextView tvTips = findViewById(R.id.text_tips);
        tvTips.setText(getString(R.string.mobile_modify_success_tips,
                AppConfig.getInstance().getLocalMobileNumber()));

        findViewById(R.id.btn_done).setOnClickListener(this);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The up arrow is hidden, which leaves Done and the system back key to close the
            // screen.
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        if (R.id.btn_done == v.getId()) {
            finish();
        }
    }
}
