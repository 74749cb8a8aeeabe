/*
 * Final screen of the number-change flow, shown after VerifyCodeFragment has saved the new number
 * in AppConfig. It builds its message from that stored number and hides the action bar's up arrow.
 * Its done button finishes the whole host activity.
 */
package com.pririvan.totalk.ui;

import com.pririvan.totalk.ui.me.MobileModifyActivity;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;

public class ModifySuccessFragment extends ProgressFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_mobile_modify3, container, false);
        TextView tipsView = root.findViewById(R.id.text_tips);
        // Read from AppConfig rather than from arguments, so it shows whatever number the
        // verification step stored.
        String newMobile = AppConfig.getInstance().getLocalMobileNumber();
        tipsView.setText(getString(R.string.mobile_modify_success_tips, newMobile));
        root.findViewById(R.id.btn_done).setOnClickListener(this);
        ActionBar actionBar = ((MobileModifyActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            // Removes the up arrow so the user leaves through the done button and not back into
            // the earlier steps.
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        return root;
    }

    @Override
    public void onClick(View view) {
        if (R.id.btn_done == view.getId()) {
            getActivity().finish();
        }
    }
}
