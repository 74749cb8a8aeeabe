/*
 * Binds an email address to the account in two steps. The first asks the server to send a code to
 * the address; it needs the image captcha text, and CountDownHandler, built with the countdown and
 * send views, handles the reply. The second sends the code with a security post, shows progress
 * while the request runs, and stores the returned address. After success, the wallet flow moves on
 * to setting a wallet password, while the plain flow tells the host EmailBindActivity to show the
 * success state.
 */
package com.pririvan.totalk.ui;

import com.pririvan.totalk.ui.wallet.SetWalletPasswordActivity;
import com.pririvan.totalk.ui.wallet.MyWalletActivity;
import com.pririvan.totalk.ui.me.EmailBindActivity;
import android.content.Intent;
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
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.ToastUtils;

import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 邮箱绑定
 */
public class EmailBindFragment extends ProgressFragment implements View.OnClickListener {

    private EditText emailInput;
    private EditText verifyCodeInput;
    private EditText imageCodeInput;
    private TextView sendCodeText;
    private TextView countdownText;
    /**
     * The captcha is loaded when the view is created, and a tap on the image loads a new one.
     */
    private ImageView captchaImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_email_bind, container, false);

        emailInput = root.findViewById(R.id.edit_email_address);
        verifyCodeInput = root.findViewById(R.id.edit_verify_code);
        sendCodeText = root.findViewById(R.id.text_send_verify_code);
        sendCodeText.setOnClickListener(this);
        countdownText = root.findViewById(R.id.text_countdown);

        captchaImage = root.findViewById(R.id.verification_code_img);
        imageCodeInput = root.findViewById(R.id.edit_img_verification);
        captchaImage.setOnClickListener(this);

        View btn = root.findViewById(R.id.btn_ok);
        btn.setOnClickListener(this);

        Api.loadVerificationCode(context, captchaImage);

        return root;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_send_verify_code: {
                requestVerifyCode();
                break;
            }
            case R.id.btn_ok: {
                bindEmail();
                break;
            }
            case R.id.verification_code_img: {
                Api.loadVerificationCode(context, captchaImage);
                break;
            }
        }
    }

    /**
     * Both the address and the captcha text must be non-empty; otherwise only a toast is shown and
     * no request is sent.
     */
    private void requestVerifyCode() {
        String email = emailInput.getText().toString();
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
        // The handler gets the countdown and send-code views, so the reply from the send request
        // is handled against those two views.
        CountDownHandler handler = new CountDownHandler(context, countdownText, sendCodeText);
        Api.postWithResult(context, ApiUrls.getSendEmailCodeUrl(), params, handler);
    }

    /**
     * Only emptiness is checked here; the server decides whether the address and code are valid.
     */
    private void bindEmail() {
        String email = emailInput.getText().toString();
        if (TextUtils.isEmpty(email)) {
            ToastUtils.showResId(R.string.please_input_email);
            return;
        }
        String verifyCode = verifyCodeInput.getText().toString();
        if (TextUtils.isEmpty(verifyCode)) {
            ToastUtils.showResId(R.string.please_input_verify_code);
            return;
        }
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("email", email);
        params.put("verifyCode", verifyCode);
        // The progress shown in onStart is hidden in onFinish, and errors appear as a short toast
        // with the exception message.
        Api.getPostBuilder().setUrl(ApiUrls.getBindEmailUrl())
                .securityPost(context, params)
                .execute(new StringCallback(context) {

                    @Override
                    public void onStart() {
                        showProgress(context.getString(R.string.requesting));
                    }

                    @Override
                    public void onSuccess(String data) {
                        onEmailBound(data);
                    }

                    @Override
                    public void onError(ApiException e) {
                        ToastUtils.showShort(e.getMessage());
                    }

                    @Override
                    public void onFinish() {
                        hideProgress();
                    }
                });
    }

    /**
     * 邮箱绑定成功
     *
     * @param data 包含 "email" 字段的 JSON
     */
    private void onEmailBound(String data) {
        AppUtils.hideKeyboard(context, getView());
        try {
            JSONObject response = new JSONObject(data);
            // The stored address is the one the server returns, not the typed one. If the JSON
            // cannot be parsed, the error is only printed and the flow below still runs.
            AppConfig.getInstance().setEmailAddress(response.getString("email"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The wallet action in the arguments sends the user on to set a wallet password and
        // finishes this activity. Otherwise the host must be an EmailBindActivity, because context
        // is cast to it.
        if (getArguments() != null &&
                TextUtils.equals(getArguments().getString("action"), MyWalletActivity.ACTION_WALLET)) {
            startActivity(new Intent(context, SetWalletPasswordActivity.class));
            getActivity().finish();
        } else {
            ((EmailBindActivity) context).showBindSuccess();
        }
    }
}
