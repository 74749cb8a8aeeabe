/*
 * Phone-number login screen. The user enters a number and password, optionally picks a country in
 * CountrySelectActivity, and posts number, country code and encoded password to the mobile login
 * URL. The countryCode field gets a fixed default in onCreate and is replaced by the picker's
 * result; the same value is shown in countryCodeText and sent as districtCode. Links on the screen
 * switch the hosting LoginActivity to nickname login, code login or registration. A checkbox
 * toggles plain-text display of the password, and a successful login saves the returned user info
 * and opens MainActivity.
 */
package com.pririvan.totalk.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.network.Api;
import com.pririvan.totalk.network.ApiException;
import com.pririvan.totalk.network.JsonCallback;
import com.pririvan.totalk.util.CommonUtils;
import com.pririvan.totalk.util.Logger;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.vo.RegisterVO;

import java.util.TreeMap;

public class LoginByMobileFragment extends ProgressFragment implements View.OnClickListener,
    CompoundButton.OnCheckedChangeListener {

  private EditText mobileInput;
  private EditText passwordInput;
  private TextView countryCodeText;
  /**
   * Set in onCreate rather than onCreateView, so it keeps its value when only the view is rebuilt;
   * afterwards it is changed only in onActivityResult.
   */
  private String countryCode;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Default district code, used until the user picks a country.
    countryCode = "86";
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_login_by_mobile, container, false);

    mobileInput = view.findViewById(R.id.edit_mobile_number);
    passwordInput = view.findViewById(R.id.edit_password);

    countryCodeText = view.findViewById(R.id.text_country_code);
    countryCodeText.setOnClickListener(this);

    CheckBox checkBox_pwd_visible = view.findViewById(R.id.check_pwd_control);
    checkBox_pwd_visible.setOnCheckedChangeListener(this);

    view.findViewById(R.id.btn_login).setOnClickListener(this);
    view.findViewById(R.id.text_login_by_code).setOnClickListener(this);
    view.findViewById(R.id.text_login_by_account).setOnClickListener(this);

    view.findViewById(R.id.text_register_new).setOnClickListener(this);

    // Renders the current countryCode into the label, so the default shows before any selection.
    showCountryCode();
    return view;
  }

  @Override
  public void onStop() {
    super.onStop();
    // Hides the progress indicator whenever the fragment stops, so it is not left showing if the
    // user leaves while a login request is still pending.
    hideProgress();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {

      case R.id.btn_login:
        loginByMobile();
        break;
      case R.id.text_country_code:
        // Uses request code 1; the reply arrives in onActivityResult, which reads the chosen code
        // from the result extras.
        startActivityForResult(new Intent(context, CountrySelectActivity.class), 1);
        break;
      // These casts assume the host is LoginActivity; any other host throws ClassCastException on
      // tap.
      case R.id.text_login_by_account:
        ((LoginActivity) context).showFragment(new LoginByNickFragment(), true, false);
        break;
      // The flag passed to showVerifyCodeFragment is false for login by code and true for
      // registering a new account.
      case R.id.text_login_by_code:
        ((LoginActivity) context).showVerifyCodeFragment(false);
        break;
      case R.id.text_register_new:
        ((LoginActivity) context).showVerifyCodeFragment(true);
        break;

      default:
        break;
    }
  }

  private void showCountryCode() {
    countryCodeText.setText(getString(R.string.country_code_format, countryCode));
  }

  private void loginByMobile() {
    Logger.debug("start login");
    String mobileNumber = mobileInput.getText().toString();
    if (TextUtils.isEmpty(mobileNumber)) {
      ToastUtils.showToast(R.string.please_input_mobile_number);
      return;
    }
    String password = passwordInput.getText().toString();
    if (TextUtils.isEmpty(password)) {
      ToastUtils.showToast(R.string.please_input_pwd);
      return;
    }

    // The pwd value is CommonUtils.encodePassword's output for the typed password, and
    // districtCode is whatever countryCode holds at tap time.
    TreeMap<String, String> params = new TreeMap<>();
    params.put("mobileNo", mobileNumber);
    params.put("districtCode", countryCode);
    params.put("pwd", CommonUtils.encodePassword(password));

    Api.getPostBuilder()
        .url(ApiUrls.getMobileLoginUrl(context))
        .params(params)
        .execute(new JsonCallback<RegisterVO>(context, RegisterVO.class) {
          @Override
          public void onSuccess(RegisterVO body) {
            onLoginSuccess(body);
          }

          @Override
          public void onError(ApiException e) {
            ToastUtils.showMessage(e.getMessage());
          }

          @Override
          public void onStart() {
            showRequesting();
          }

          @Override
          public void onFinish() {
            hideProgress();
          }
        });
  }

  private void onLoginSuccess(RegisterVO body) {
    AppConfig.getInstance().saveUserInfo(context, body);
    // Unlike email login there is no password-setup branch here; success always leads to
    // MainActivity.
    startActivity(new Intent(context, MainActivity.class));
    CommonUtils.hideSoftInput(context, mobileInput);
    getActivity().finish();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A cancelled result or missing Intent leaves the previous countryCode in place; the country
    // name is read only for the debug log.
    if (resultCode == Activity.RESULT_OK && data != null) {
      String country = data.getStringExtra("extra_country_name");
      countryCode = data.getStringExtra("extra_country_code");
      Logger.debug(">>>> country:" + country + ", code:" + countryCode);
      showCountryCode();
    }
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    if (isChecked) {
      // 显示密码
      passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
    } else {
      // 隐藏密码
      passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }
    // Moves the cursor to the end of the text after the transformation changes, so typing
    // continues where it left off.
    passwordInput.setSelection(passwordInput.getText().toString().length());
  }
}
