/*
 * Shows the result of a transfer, with the serial number passed in the "data" extra, and asks for
 * an app review as the screen is created. The OK button closes this screen and the whole transfer
 * flow at once. Transfer1Activity and TopUpActivity are each given the TRANSFER_SUCCESS_TAG result
 * before they close, so their caller can tell the flow finished. Back is disabled.
 */
package com.pririvan.totalk.ui.wallet;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pririvan.totalk.AppLifecycleManager;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.util.AppUtils;

/**
 * 转账结果
 */
public class ResultActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_transfer_result);

        Button mBtnOK = findViewById(R.id.btn_ok);
        TextView serialNumberTv = findViewById(R.id.serial_number_tv);
        serialNumberTv.setText(getIntent().getStringExtra("data"));
        mBtnOK.setOnClickListener(this);
        // Runs each time this screen is created.
        AppUtils.requestAppReview(this);
    }


    @Override
    public boolean isDisplayHomeAsUpEnabled() {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                // Closes the later steps first: this screen, then Transfer3Activity and
                // Transfer2Activity.
                AppLifecycleManager.getInstance().finishActivitiesOfClass(ResultActivity.class);
                AppLifecycleManager.getInstance().finishActivitiesOfClass(Transfer3Activity.class);
                AppLifecycleManager.getInstance().finishActivitiesOfClass(Transfer2Activity.class);
                // The result must be set before the finish on the next lines, or it would not be
                // delivered.
                if (AppLifecycleManager.getInstance().findActivity(Transfer1Activity.class) != null) {
                    AppLifecycleManager.getInstance().findActivity(Transfer1Activity.class).setResult(MyWalletActivity.TRANSFER_SUCCESS_TAG);
                }
                AppLifecycleManager.getInstance().finishActivitiesOfClass(Transfer1Activity.class);
                // A top-up flow gets the same success result, so the screen that opened it can
                // react the same way.
                if (AppLifecycleManager.getInstance().findActivity(TopUpActivity.class) != null) {
                    AppLifecycleManager.getInstance().findActivity(TopUpActivity.class).setResult(MyWalletActivity.TRANSFER_SUCCESS_TAG);
                }
                AppLifecycleManager.getInstance().finishActivitiesOfClass(TopUpActivity.class);

                break;
        }
    }

    /**
     * Empty on purpose, so the flow can only be left through OK.
     */
    @Override
    public void onBackPressed() {

    }
}
