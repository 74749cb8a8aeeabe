/*
 * Lets the user choose a call mode among three rows, ask (0), network (1) and system (2), marking
 * the chosen row with a checkmark. A click updates the checkmarks and stores the mode in
 * CallSettings. onResume reads the stored mode back, so the marks match the saved setting each
 * time the screen becomes visible.
 */
package com.pririvan.totalk.ui;

import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.pririvan.totalk.R;
import com.pririvan.totalk.config.CallSettings;
import com.pririvan.totalk.view.HorizontalView;

public class SettingActivity extends AppCompatActivity
        implements View.OnClickListener {

    private HorizontalView askView;
    private HorizontalView networkView;
    private HorizontalView systemView;

    /**
     * Passing 0 as an icon clears a row's icon. A value outside 0 to 2 matches no case and leaves
     * all icons as they were.
     */
    private void selectOption(int idx){
        switch (idx){
            case 0:
                askView.setRightIcon(R.drawable.ic_checkmark);
                networkView.setRightIcon(0);
                systemView.setRightIcon(0);
                break;
            case 2: // 系统电话
                askView.setRightIcon(0);
                networkView.setRightIcon(0);
                systemView.setRightIcon(R.drawable.ic_checkmark);
                break;
            case 1: // 网络电话
                askView.setRightIcon(0);
                networkView.setRightIcon(R.drawable.ic_checkmark);
                systemView.setRightIcon(0);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Each row id maps to one mode number, and the same number goes to both selectOption and
        // setCallMode so the display and the saved value agree.
        switch (v.getId()){
            case R.id.hv_call_ask:
                selectOption(0);
                CallSettings.getInstance().setCallMode(this, 0);
                break;
            case R.id.hv_call_network:
                selectOption(1);
                CallSettings.getInstance().setCallMode(this, 1);
                break;
            case R.id.hv_call_system:
                selectOption(2);
                CallSettings.getInstance().setCallMode(this, 2);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_setting);
        askView = findViewById(R.id.hv_call_ask);
        askView.setOnClickListener(this);
        networkView = findViewById(R.id.hv_call_network);
        networkView.setOnClickListener(this);
        systemView = findViewById(R.id.hv_call_system);
        systemView.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Done in onResume, not onCreate, so the marks are refreshed from the stored mode whenever
        // the screen comes back into view.
        selectOption(CallSettings.getInstance().getCallMode(this));
    }
}
