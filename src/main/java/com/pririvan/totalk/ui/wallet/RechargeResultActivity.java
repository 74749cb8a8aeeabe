/*
 * Shows that a recharge payment is being processed, with the serial number passed in the "data"
 * extra. The OK button gives any open BuyDctActivity the TRANSFER_SUCCESS_TAG result and then
 * closes it and this screen. Back is disabled, so OK is the only way out.
 */
package com.pririvan.totalk.ui.wallet;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pririvan.totalk.AppLifecycleManager;
import com.pririvan.totalk.BuyDctActivity;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ui.base.BaseActivity;

/**
 * 充值结果
 */
public class RechargeResultActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recharge_result);

        Button mBtnOK = findViewById(R.id.btn_ok);
        TextView mTvSuccess = findViewById(R.id.tv_success);
        TextView serialNumberTv = findViewById(R.id.serial_number_tv);
        // Shows the "data" string extra as the serial number.
        serialNumberTv.setText(getIntent().getStringExtra("data"));


        mTvSuccess.setText(R.string.pay_processed);
        mBtnOK.setOnClickListener(this);
    }


    @Override
    public boolean isDisplayHomeAsUpEnabled() {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                // The result is set while BuyDctActivity is still open, just before it is
                // finished, so the result reaches its caller.
                if (AppLifecycleManager.getInstance().findActivity(BuyDctActivity.class) != null) {
                    AppLifecycleManager.getInstance().findActivity(BuyDctActivity.class).setResult(MyWalletActivity.TRANSFER_SUCCESS_TAG);
                }
                AppLifecycleManager.getInstance().finishActivitiesOfClass(BuyDctActivity.class);
                this.finish();
                break;
            default:
                break;
        }
    }

    /**
     * Empty on purpose, so Back does nothing here.
     */
    @Override
    public void onBackPressed() {

    }
}
