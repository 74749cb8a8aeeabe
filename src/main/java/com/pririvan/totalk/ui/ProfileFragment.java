/*
 * Profile tab that shows the locally stored mobile number and nickname, and opens account
 * settings, wallet, rewards, about and device screens on tap. The labels are filled in onResume
 * rather than onCreateView, so values changed in any of the launched screens appear again when the
 * user comes back.
 */
package com.pririvan.totalk.ui;

import com.pririvan.totalk.ui.goip.MyDeviceActivity;
import com.pririvan.totalk.ui.me.AboutUsActivity;
import com.pririvan.totalk.ui.reward.MyRewardActivity;
import com.pririvan.totalk.ui.wallet.MyWalletActivity;
import com.pririvan.totalk.ui.me.AccountSettingActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;

public class ProfileFragment extends ProgressFragment implements View.OnClickListener {
  private TextView numberText;
  private TextView nameText;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_profile, container, false);
    numberText = view.findViewById(R.id.text_number);
    nameText = view.findViewById(R.id.text_name);

    view.findViewById(R.id.layout_account).setOnClickListener(this);
    view.findViewById(R.id.hv_balance).setOnClickListener(this);
    view.findViewById(R.id.hv_reward).setOnClickListener(this);
    view.findViewById(R.id.hv_about_us).setOnClickListener(this);
    view.findViewById(R.id.hv_my_device).setOnClickListener(this);

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    AppConfig appConfig = AppConfig.getInstance();
    // Read from the AppConfig singleton on every resume, never cached in the fragment.
    numberText.setText(appConfig.getLocalMobileNumber());
    // TextUtils.isEmpty treats null and an empty string alike, so a missing nickname hides the
    // label; GONE also removes its space from the layout.
    if (!TextUtils.isEmpty(appConfig.getNickName())) {
      nameText.setVisibility(View.VISIBLE);
      nameText.setText(appConfig.getNickName());
    } else {
      nameText.setVisibility(View.GONE);
    }
  }

  @Override
  public void onClick(View v) {
    // Each entry starts a new activity without finishing the host, so Back returns to this tab.
    switch (v.getId()) {
      case R.id.layout_account:
        startActivity(new Intent(context, AccountSettingActivity.class));
        break;
      case R.id.hv_balance:
        startActivity(new Intent(context, MyWalletActivity.class));
        break;
      case R.id.hv_reward:
        startActivity(new Intent(context, MyRewardActivity.class));
        break;
      case R.id.hv_about_us:
        startActivity(new Intent(context, AboutUsActivity.class));
        break;
      case R.id.hv_my_device:
        startActivity(new Intent(context, MyDeviceActivity.class));
        break;
      default:
        break;
    }
  }
}
