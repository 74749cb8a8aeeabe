/*
 * Shows the account's calling device: each time the screen resumes it requests the device record
 * for the current account id, stores flags from the response in AppConfig, then swaps in either an
 * empty-state fragment or a detail fragment that carries the parsed record. A progress indicator
 * covers the request and is also dismissed when the activity stops.
 */
package com.pririvan.totalk.ui.goip;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pririvan.totalk.R;
import com.pririvan.totalk.ui.DeviceEmptyFragment;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.util.VoParser;
import com.pririvan.totalk.vo.DeviceGetVO;

import java.util.TreeMap;

/**
 * 我的设备（拨打goip的设备）
 */
public class MyDeviceActivity extends BaseActivity {
  /**
   * Key under which the parsed DeviceGetVO is handed to MyDeviceDetailFragment as a parcelable
   * argument.
   */
  static final String ARG_DEVICE_GET_VO = "arg_device_get_vo";

  private void addFragment(Fragment fg) {
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    ft.replace(R.id.container, fg);
    // Allowing state loss lets the swap run even if the response arrives after state was saved,
    // though that swap may then be lost on restore.
    ft.commitAllowingStateLoss();
  }

  private void fetchDevice() {
    TreeMap params = new TreeMap<>();
    params.put("accountId", AppConfig.getInstance().getAccountId());
    ApiHelper.newRequestBuilder()
        .setUrl(ApiUrls.getGoipDeviceV2Url())
        .setSecurityParams(params)
        .enqueue(new ResultCallback() {
          @Override public void onSuccess(String content) {
            handResult(content);
          }

          @Override public void onFailure2(ApiResultException e) {
            ToastUtils.showShort(e.getMessage());
          }

          @Override public void onStart() {
            showProgress();
          }

          @Override public void onRequestEnd() {
            dismissProgress();
          }
        });
  }

  private void handResult(String jsonString) {
    // The raw response is stored before parsing, so it is recorded even when parsing yields null.
    AppConfig.getInstance().setHasVoipCarrier(jsonString);
    DeviceGetVO result = VoParser.parseDeviceGetVO(jsonString);
    Fragment fragment;
    // A null parse result is treated as having no device, which sets the flag to "N" and shows the
    // empty fragment.
    if (result == null) {
      AppConfig.getInstance().setHasVoipDevice("N");
      fragment = new DeviceEmptyFragment();
    } else {
      AppConfig.getInstance().setHasVoipDevice("Y");
      fragment = new MyDeviceDetailFragment();
      Bundle bd = new Bundle();
      bd.putParcelable(ARG_DEVICE_GET_VO, result);
      fragment.setArguments(bd);
    }

    // Because this replaces the container content, the repeat fetch on every resume swaps out the
    // earlier fragment instead of stacking a new one.
    addFragment(fragment);
  }

  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_my_device);
  }

  @Override protected void onResume() {
    super.onResume();
    // Fetching here rather than in onCreate reloads the device each time the screen returns to the
    // foreground.
    fetchDevice();
  }

  @Override protected void onStop() {
    super.onStop();
    dismissProgress();
  }
}
