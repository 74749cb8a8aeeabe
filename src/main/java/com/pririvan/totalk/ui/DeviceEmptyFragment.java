/*
 * Shows the screen for an account without devices, whose one add button leads toward device
 * binding. A tap is first checked for a stored email address, which sends the user to email
 * binding when it is missing. Next the static sIsShow flag is checked, which opens the notice
 * dialog while it is set. Otherwise the tap opens the device binding screen.
 */
package com.pririvan.totalk.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.ui.goip.BeforeBindDeviceDialogFragment;
import com.pririvan.totalk.ui.me.EmailBindActivity;

public class DeviceEmptyFragment extends ProgressFragment implements View.OnClickListener {

    /**
     * True until the notice before binding has been confirmed (BeforeBindDeviceDialogFragment).
     */
    public static boolean sIsShow = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_device_empty, container, false);
        // Only this button gets the listener, so onClick doesn't check which view was tapped.
        view.findViewById(R.id.btn_add_device).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // With no stored email, OK opens the email binding screen and cancel does nothing.
        // Otherwise the notice before binding shows until it is confirmed, then the device binding
        // screen opens.
        if(TextUtils.isEmpty(AppConfig.getInstance().getEmailAddress())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.tip);
            builder.setMessage(R.string.add_device_bind_email_tip);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(context, EmailBindActivity.class);
                    startActivity(intent);
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.create().show();
        }else if (sIsShow) {
            // sIsShow is static, so every instance of this screen reads the same value.
            BeforeBindDeviceDialogFragment.show(getChildFragmentManager());
        }else {
            startActivity(new Intent(context, DeviceBindActivity.class));
        }
    }
}
