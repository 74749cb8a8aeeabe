package com.pririvan.totalk.ui.goip;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pririvan.totalk.R;
import com.pririvan.totalk.ui.base.BaseFragment;

/**
 * Shown by MyDeviceActivity when no GoIP device is bound. Adding a device first shows the notice
 * before binding; once it is confirmed, adding opens the binding screen.
 */
public class MyDeviceEmptyFragment extends BaseFragment implements View.OnClickListener {

    /**
     * True until the notice before binding has been confirmed (BeforeBindDeviceDialogFragment).
     */
    public static boolean sIsShow = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_device_empty, container, false);
        view.findViewById(R.id.btn_add_device).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (sIsShow) {
            BeforeBindDeviceDialogFragment.show(getChildFragmentManager());
        } else {
            startActivity(new Intent(mContext, DeviceBindActivity.class));
        }
    }
}
