package com.pririvan.totalk.ui;

import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pririvan.totalk.ActivityTracker;
import com.pririvan.totalk.R;

/**
 * Final step of the transfer flow. Back is ignored, so only the button leaves this page.
 */
public class TransferResultActivity extends AppCompatActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // No up arrow, for the same reason back is ignored.
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        setContentView(R.layout.activity_transfer_result);
        Button doneBtn = (Button) findViewById(R.id.btn_ok);
        TextView serialNumberTv = (TextView) findViewById(R.id.serial_number_tv);

        serialNumberTv.setText(getIntent().getStringExtra("data"));
        doneBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ok) {
            // Closes every step of the flow. Transfer1Activity gets MyWalletActivity.REQUEST_CODE
            // as its result before it is finished, so the result is set in time for its caller.
            ActivityTracker.getInstance().finishActivity(TransferResultActivity.class);
            ActivityTracker.getInstance().finishActivity(Transfer3Activity.class);
            ActivityTracker.getInstance().finishActivity(Transfer2Activity.class);
            if(ActivityTracker.getInstance().findActivity(Transfer1Activity.class) != null) {
                ActivityTracker.getInstance().findActivity(Transfer1Activity.class).setResult(MyWalletActivity.REQUEST_CODE);
            }
            ActivityTracker.getInstance().finishActivity(Transfer1Activity.class);
        }
    }

    @Override
    public void onBackPressed() {
        //结果页屏蔽返回键
    }
}
