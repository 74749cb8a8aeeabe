/*
 * Email login screen with a two-step flow. The user types an email address and the characters
 * shown in a server-loaded image, then taps send to request an emailed code. The user then submits
 * the email with that code. Both requests read the EditText fields at click time, reject blank
 * input before any network call, and send their parameters in a TreeMap. On success the returned
 * RegisterVO is stored through AppConfig, the next screen is either the main screen or the
 * password setup screen, and the hosting activity is finished.
 */
package com.pririvan.totalk.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririvan.totalk.R;
import com.pririvan.totalk.business.CountdownHandler;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.network.Api;
import com.pririvan.totalk.network.ApiException;
import com.pririvan.totalk.network.JsonCallback;
import com.pririvan.totalk.util.CommonUtils;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.vo.RegisterVO;

import java.util.TreeMap;

public class LoginByEmailFragment extends ProgressFragment implements View.OnClickListener {
  private EditText emailInput;
  private EditText verifyCodeInput;
  private ImageView verificationCodeImage;
  private TextView sendCodeText;
  private TextView countdownText;
  private EditText imageCodeInput;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_login_by_email, container, false);
    emailInput = view.findViewById(R.id.edit_email_address);
    verificationCodeImage = view.findViewById(R.id.verification_code_img);
    imageCodeInput = view.findViewById(R.id.edit_img_verification);
    verifyCodeInput = view.findViewById(R.id.edit_verify_code);
    sendCodeText = view.findViewById(R.id.text_send_verify_code);
    countdownText = view.findViewById(R.id.text_countdown);
    // setImportantForAutofill exists only from API 26 (O), so the call is guarded; on older
    // devices the email field keeps its default autofill behaviour.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      emailInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
    }
    view.findViewById(R.id.btn_ok).setOnClickListener(this);
    sendCodeText.setOnClickListener(this);
    verificationCodeImage.setOnClickListener(this);

    // The image is fetched once when the view is built; tapping the image (see onClick) fetches a
    // fresh one without recreating the view.
    Api.loadVerificationCode(context, verificationCodeImage);
    return view;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_ok:
        loginByEmail();
        break;
      case R.id.text_send_verify_code:
        sendVerifyCode();
        break;
      case R.id.verification_code_img:
        Api.loadVerificationCode(context, verificationCodeImage);
        break;
      default:
        break;
    }
  }

  private void sendVerifyCode() {
    String email = emailInput.getText().toString();
    String imgVerify = imageCodeInput.getText().toString();
    // Checks run in order and stop at the first blank field, so with both fields empty the user
    // sees only the email prompt.
    if (TextUtils.isEmpty(email)) {
      ToastUtils.showToast(R.string.please_input_email);
      return;
    }

    if (TextUtils.isEmpty(imgVerify)) {
      ToastUtils.showToast(R.string.please_input_img_verify_code);
      return;
    }
    TreeMap<String, String> map = new TreeMap<>();
    map.put("email", email);
    map.put("imageCode", imgVerify);
    // A new handler is built for every send request and passed to postWithResult as its result
    // handler, bound to the countdown and send-code TextViews; each tap creates its own handler.
    CountdownHandler countdownHandler = new CountdownHandler(context, countdownText, sendCodeText);
    Api.postWithResult(context, ApiUrls.getSendEmailCodeUrl(context), map, countdownHandler);
  }

  private void loginByEmail() {
    String verifyCode = verifyCodeInput.getText().toString();
    String email = emailInput.getText().toString();

    if (TextUtils.isEmpty(email)) {
      ToastUtils.showToast(R.string.please_input_email);
      return;
    }

    // The image code is not part of this request: login posts only the email and the emailed code,
    // under the key emailCode.
    if (TextUtils.isEmpty(verifyCode)) {
      ToastUtils.showToast(R.string.please_input_verify_code);
      return;
    }

    TreeMap<String, String> map = new TreeMap<>();
    map.put("email", email);
    map.put("emailCode", verifyCode);
    Api.getPostBuilder().url(ApiUrls.getEmailLoginUrl(context))
        .params(map)
        .execute(new JsonCallback<RegisterVO>(context, RegisterVO.class) {

          @Override
          public void onStart() {
            showRequesting();
          }

          @Override
          public void onFinish() {
            hideProgress();
          }

          @Override
          public void onSuccess(RegisterVO body) {
            onLoginSuccess(body);
          }

          @Override
          public void onError(ApiException e) {
            ToastUtils.showMessage(e.getMessage());
          }
        });
  }

  private void onLoginSuccess(RegisterVO body) {
    // The keyboard is hidden before navigation, while the fragment's views still exist.
    CommonUtils.hideSoftInput(context, emailInput);
    AppConfig.getInstance().saveUserInfo(context, body);
    Class<?> startClass;
    // The next screen depends on whether a password is already configured: if so the user goes to
    // MainActivity, otherwise to PwdInitActivity.
    if (AppConfig.getInstance().isPwdConfigured(context)) {
      startClass = MainActivity.class;
    } else {
      startClass = PwdInitActivity.class;
    }
    startActivity(new Intent(context, startClass));
    // Finishing the host removes the login screen from the back stack, so Back from the next
    // screen does not return here.
    getActivity().finish();
  }
}
