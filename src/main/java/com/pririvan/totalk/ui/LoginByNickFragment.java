/*
 * Nickname-and-password login screen that follows the mobile login flow without a country code.
 * Tapping login reads both fields, stops with a toast at the first blank one, and posts nick plus
 * the encoded password to the nickname login URL. The JsonCallback shows the requesting indicator
 * on start, hides it on finish and toasts the error message on failure. On success it saves the
 * returned user info, opens MainActivity and finishes the host. Other links ask the hosting
 * LoginActivity to switch to mobile login, code login or registration, and a checkbox toggles
 * plain-text display of the password.
 */
package com.pririvan.totalk.ui;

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

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.network.Api;
import com.pririvan.totalk.network.ApiException;
import com.pririvan.totalk.network.JsonCallback;
import com.pririvan.totalk.util.CommonUtils;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.vo.RegisterVO;

import java.util.TreeMap;

public class LoginByNickFragment extends ProgressFragment implements View.OnClickListener,
    CompoundButton.OnCheckedChangeListener {

  private EditText accountInput;
  private EditText passwordInput;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_login_by_nick, container, false);

    accountInput = view.findViewById(R.id.edit_account);
    passwordInput = view.findViewById(R.id.edit_password);

    CheckBox checkBox_pwd_visible = view.findViewById(R.id.check_pwd_control);
    checkBox_pwd_visible.setOnCheckedChangeListener(this);

    view.findViewById(R.id.btn_login).setOnClickListener(this);
    view.findViewById(R.id.text_login_by_code).setOnClickListener(this);
    view.findViewById(R.id.text_login_by_mobile).setOnClickListener(this);

    view.findViewById(R.id.text_register_new).setOnClickListener(this);

    return view;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_login:
        loginByNick();
        break;
      // These casts assume the host is LoginActivity; any other host throws ClassCastException on
      // tap.
      case R.id.text_login_by_code:
        ((LoginActivity) context).showVerifyCodeFragment(false);
        break;
      case R.id.text_register_new:
        ((LoginActivity) context).showVerifyCodeFragment(true);
        break;
      case R.id.text_login_by_mobile:
        ((LoginActivity) context).showFragment(new LoginByMobileFragment(), true, false);
        break;
      default:
        break;
    }
  }

  private void loginByNick() {
    String nickName = accountInput.getText().toString();
    // Validation stops at the first blank field, so with both fields empty only the account prompt
    // appears.
    if (TextUtils.isEmpty(nickName)) {
      ToastUtils.showToast(R.string.please_input_account);
      return;
    }

    String password = passwordInput.getText().toString();
    if (TextUtils.isEmpty(password)) {
      ToastUtils.showToast(R.string.please_input_pwd);
      return;
    }

    TreeMap<String, String> params = new TreeMap<>();
    params.put("nick", nickName);
    // Only nick and the encoded pwd are sent; no districtCode is included, unlike mobile login.
    params.put("pwd", CommonUtils.encodePassword(password));

    Api.getPostBuilder()
        .url(ApiUrls.getNickLoginUrl(context))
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
    startActivity(new Intent(context, MainActivity.class));
    // Finishing the host keeps the login screen out of the back stack; unlike the other two login
    // fragments, this one does not hide the keyboard explicitly.
    getActivity().finish();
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
    // continues at the end.
    passwordInput.setSelection(passwordInput.getText().toString().length());
  }
}
