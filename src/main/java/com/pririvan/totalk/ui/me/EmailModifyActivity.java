/*
 * Lets the signed-in account replace its email address in two steps. First a code is requested for
 * the new address, gated by an image captcha. Then the code is sent with the old and new
 * addresses. onCreate binds the views, routes taps on the send-code text, captcha image and OK
 * button through one onClick, and loads the first captcha image. Both requests carry the account
 * id from AppConfig. A successful change stores the server's email in AppConfig and closes the
 * screen.
 */
package com.pririvan.totalk.ui.me;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririvan.totalk.R;
import com.pririvan.totalk.business.CountDownHandler;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.util.ToastUtils;

import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailModifyActivity extends BaseActivity implements View.OnClickListener{

    private EditText mEditCurrentEmail;
    private EditText mEditNewEmail;
    private EditText mEditVerifyCode;
    private TextView mTextSendCode;
    private TextView mTextCountDown;
    private EditText mEditImgVerification;
    private ImageView mImgVerifyImageView;


    /**
     * The code is requested for the new-address field, not the current one. An empty email or
     * captcha shows a toast and returns before anything is sent.
     */
    private void fetchEmailVerifyCode(){


        String email = mEditNewEmail.getText().toString();
        String imageCode = mEditImgVerification.getText().toString();
        if(TextUtils.isEmpty(email)) {
            ToastUtils.showResId(R.string.please_input_email);
            return ;
        }
        if(TextUtils.isEmpty(imageCode)) {
            ToastUtils.showResId(R.string.please_input_img_verify_code);
            return ;
        }

        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("email", email);
        params.put("imageCode", imageCode);


        // A new handler is built for each request and given the countdown and send-code views, so
        // the post result is reported against this screen's send-code controls.
        CountDownHandler countDownHandler = new CountDownHandler(this, mTextCountDown, mTextSendCode);
        ApiHelper.postAndNotify( ApiUrls.getSendEmailCodeUrl(), params, countDownHandler);
    }


    /**
     * Both email fields and the verify code must be non-empty. Otherwise a toast is shown and no
     * request is made.
     */
    private void modifyEmail(){

        String verifyCode = mEditVerifyCode.getText().toString();
        String currentEmail = mEditCurrentEmail.getText().toString();
        String newEmail = mEditNewEmail.getText().toString();
        if(TextUtils.isEmpty(newEmail) || TextUtils.isEmpty(currentEmail)) {
            ToastUtils.showResId(R.string.please_input_email);
            return ;
        }
        if(TextUtils.isEmpty(verifyCode)){
            ToastUtils.showResId(R.string.please_input_verify_code);
            return ;
        }

        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("newEmail", newEmail);
        params.put("oldEmail", currentEmail);
        params.put("verifyCode", verifyCode);

        String url = ApiUrls.getModifyEmailUrl();
        // showProgress runs in onStart and dismissProgress in onRequestEnd, so the dialog is
        // paired with the request whether it fails or succeeds.
        ApiHelper.newRequestBuilder().setUrl(url).setParams(params)
                .enqueue(new ResultCallback() {
                    @Override
                    public void onFailure(ApiResultException e) {
                        ToastUtils.showShort( e.getMessage() );
                    }

                    @Override
                    public void onRequestEnd() {
                        dismissProgress();
                    }

                    @Override
                    public void onStart() {
                        showProgress();
                    }

                    @Override
                    public void onSuccess(String body) {
                        try {
                            // The reply must be a JSON object with an "email" string. AppConfig
                            // keeps the server's value rather than the typed one. If parsing or
                            // the key lookup throws, the exception is only printed, so no toast
                            // appears and the screen stays open.
                            JSONObject obj = new JSONObject( body );
                            AppConfig.getInstance().setEmailAddress( obj.getString("email") );
                            ToastUtils.showResId(R.string.modify_success);
                            EmailModifyActivity.this.finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                } );
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.text_send_verify_code:
                fetchEmailVerifyCode();
                break;
            case R.id.btn_ok:
                modifyEmail();
                break;
            case R.id.verification_code_img:
                // Tapping the captcha image loads a fresh one, which is the only way to replace an
                // unreadable code.
                ApiHelper.loadVerificationImage(EmailModifyActivity.this, mImgVerifyImageView);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_email_modify );

        mEditCurrentEmail  = findViewById(R.id.edit_current_email);
        mEditNewEmail  = findViewById(R.id.edit_new_email);
        mImgVerifyImageView  = findViewById(R.id.verification_code_img);
        mEditImgVerification = findViewById(R.id.edit_img_verification);
        mEditVerifyCode = findViewById(R.id.edit_verify_code);
        mTextSendCode = findViewById(R.id.text_send_verify_code);
        mTextCountDown = findViewById(R.id.text_countdown);




        // setImportantForAutofill exists only from API 26, hence the guard. Older devices leave
        // autofill untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mEditCurrentEmail.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            mEditNewEmail.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }

        mTextSendCode.setOnClickListener(this);
        mImgVerifyImageView.setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        //设置验证码图片
        ApiHelper.loadVerificationImage(this, mImgVerifyImageView);


    }
}
