/*
 * Shows the serial number from the "data" extra after a transfer. There is no up button and back
 * is ignored, so only the done button leaves. That button closes this screen and the transfer step
 * activities through AppLifecycleManager.
 */
package com.pririvan.totalk.ui;

import com.pririvan.totalk.ui.wallet.MyWalletActivity;
import com.pririvan.totalk.ui.wallet.Transfer3Activity;
import com.pririvan.totalk.ui.wallet.Transfer2Activity;
import com.pririvan.totalk.ui.wallet.Transfer1Activity;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pririvan.totalk.AppLifecycleManager;
import com.pririvan.totalk.R;

public class TransferResultActivity extends AppCompatActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        setContentView(R.layout.activity_transfer_result);
        Button doneBtn = findViewById(R.id.btn_ok);
        TextView serialNumberTv = findViewById(R.id.serial_number_tv);

        serialNumberTv.setText(getIntent().getStringExtra("data"));
        doneBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ok) {
            // Each call closes every open activity of that class.
            AppLifecycleManager.getInstance().finishActivitiesOfClass(TransferResultActivity.class);
            AppLifecycleManager.getInstance().finishActivitiesOfClass(Transfer3Activity.class);
            AppLifecycleManager.getInstance().finishActivitiesOfClass(Transfer2Activity.class);
            // If a Transfer1Activity is still open, it first gets the
            // MyWalletActivity.REQUEST_CODE result so its caller receives that code once it is
            // finished below.
            if(AppLifecycleManager.getInstance().findActivity(Transfer1Activity.class) != null) {
                AppLifecycleManager.getInstance().findActivity(Transfer1Activity.class).setResult(MyWalletActivity.REQUEST_CODE);
            }
            AppLifecycleManager.getInstance().finishActivitiesOfClass(Transfer1Activity.class);
        }
    }

    @Override
    public void onBackPressed() {
        //结果页屏蔽返回键
    }
}
