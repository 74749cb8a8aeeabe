package com.pririvan.totalk.ui.goip;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.pririvan.totalk.R;
import com.pririvan.totalk.ui.base.BaseActivity;

/**
 * Hosts DeviceBindFragment. When the device is bound it closes, and MyDeviceActivity fetches and
 * shows the device on its return.
 */
public class DeviceBindActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_device);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new DeviceBindFragment())
                    .commit();
        }
    }

    public void deviceBindSuccess() {
        finish();
    }
}
