/*
 * Single-button screen shown inside MobileModifyActivity that sends the user on to
 * NicknameSetupActivity and closes the host.
 */
package com.pririvan.totalk.ui;

import com.pririvan.totalk.ui.me.NicknameSetupActivity;
import com.pririvan.totalk.ui.me.MobileModifyActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pririvan.totalk.R;

public class MobileGotoSetNicknameFragment extends ProgressFragment implements View.OnClickListener {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_mobile_goto_set_nickname, container, false);
    view.findViewById(R.id.btn_set_nickname).setOnClickListener(this);
    return view;
  }

  @Override
  public void onClick(View v) {
    if (R.id.btn_set_nickname == v.getId()) {
      // The cast requires the host to be MobileModifyActivity, otherwise it throws
      // ClassCastException; finishing the host after starting the next activity means Back from
      // nickname setup skips the mobile-modify screen.
      MobileModifyActivity mobileModifyActivity = (MobileModifyActivity) context;
      mobileModifyActivity.startActivity(new Intent(mobileModifyActivity, NicknameSetupActivity
          .class));
      mobileModifyActivity.finish();
    }
  }
}
