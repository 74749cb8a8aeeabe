/*
 * Changes the account's email address. A code is requested for the new address, gated by the image
 * captcha, and then sent with both the old and new addresses in a security post. A successful
 * reply stores the returned address, shows a toast and closes the activity; a parse failure leaves
 * the screen open with no message.
 */
package com.pririvan.totalk.ui;

import android.app.Activity;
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
import com.pririvan.totalk.business.CountDownHandler;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.network.Api;
import com.pririvan.totalk.network.ApiException;
import com.pririvan.totalk.network.StringCallback;
import com.pririvan.totalk.util.ToastUtils;

import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改邮箱地址
 */
public class EmailModifyFragment extends ProgressFragment implements View.OnClickListener {

    private EditText currentEmailInput;
    private EditText newEmailInput;

    private EditText verifyCodeInput;
    private EditText imageCodeInput;
    private TextView sendCodeText;
    private TextView countdownText;
    private ImageView captchaImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_email_modify, container, false);
        currentEmailInput = root.findViewById(R.id.edit_current_email);
        newEmailInput = root.findViewById(R.id.edit_new_email);
        captchaImage = root.findViewById(R.id.verification_code_img);
        imageCodeInput = root.findViewById(R.id.edit_img_verification);
        verifyCodeInput = root.findViewById(R.id.edit_verify_code);
        sendCodeText = root.findViewById(R.id.text_send_verify_code);
        countdownText = root.findViewById(R.id.text_countdown);
        // Autofill is turned off for both email fields on API 26 and up, where
        // setImportantForAutofill exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            currentEmailInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            newEmailInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        sendCodeText.setOnClickListener(this);
        captchaImage.setOnClickListener(this);
        View btn = root.findViewById(R.id.btn_ok);
        btn.setOnClickListener(this);

        Api.loadVerificationCode(context, captchaImage);
        return root;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok: {
                modifyEmail();
                break;
            }
            case R.id.text_send_verify_code: {
                requestVerifyCode();
                break;
            }
            case R.id.verification_code_img: {
                Api.loadVerificationCode(context, captchaImage);
                break;
            }
        }
    }

    private void requestVerifyCode() {
        // The code is requested for the new address, so the user must own the new mailbox; the
        // current address is not sent at this step.
        String email = newEmailInput.getText().toString();
        String imageCode = imageCodeInput.getText().toString();
        if (TextUtils.isEmpty(email)) {
            ToastUtils.showResId(R.string.please_input_email);
            return;
        }
        if (TextUtils.isEmpty(imageCode)) {
            ToastUtils.showResId(R.string.please_input_img_verify_code);
            return;
        }
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("email", email);
        params.put("imageCode", imageCode);
        CountDownHandler handler = new CountDownHandler(context, countdownText, sendCodeText);
        Api.postWithResult(context, ApiUrls.getSendEmailCodeUrl(), params, handler);
    }

    private void modifyEmail() {
        String verifyCode = verifyCodeInput.getText().toString();
        String currentEmail = currentEmailInput.getText().toString();
        String newEmail = newEmailInput.getText().toString();
        // Both addresses and the code must be non-empty, but they are not checked against each
        // other; the server validates them.
        if (TextUtils.isEmpty(newEmail) || TextUtils.isEmpty(currentEmail)) {
            ToastUtils.showResId(R.string.please_input_email);
            return;
        }
        if (TextUtils.isEmpty(verifyCode)) {
            ToastUtils.showResId(R.string.please_input_verify_code);
            return;
        }
        // Sent as oldEmail and newEmail, together with the code that went to the new address.
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("newEmail", newEmail);
        params.put("oldEmail", currentEmail);
        params.put("verifyCode", verifyCode);
        Api.getPostBuilder().setUrl(ApiUrls.getModifyEmailUrl())
                .securityPost(context, params)
                .execute(new StringCallback(context) {

                    @Override
                    public void onStart() {
                        showRequesting();
                    }

                    @Override
                    public void onSuccess(String data) {
                        try {
                            JSONObject response = new JSONObject(data);
                            // The stored address is the one the server returns. The activity
                            // closes only if the reply parses; a JSONException is just printed,
                            // and the screen stays open with no toast.
                            AppConfig.getInstance().setEmailAddress(response.getString("email"));
                            ToastUtils.showResId(R.string.modify_success);
                            ((Activity) context).finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ApiException e) {
                        ToastUtils.showShort(e.getMessage());
                    }

                    @Override
                    public void onFinish() {
                        // Runs after success or error, ending the progress started in onStart.
                        hideProgress();
                    }
                });
    }
}
