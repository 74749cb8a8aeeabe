/*
 * Logs in with an emailed code in two steps. The user first enters an email and the text from an
 * image captcha to have a code sent, then enters that code to log in. The code request drives a
 * countdown on the send button; the login request shows progress until it ends and shows failures
 * as a toast. On success the registration info is saved, MainActivity or PwdInitActivity is opened
 * depending on whether a password is configured, and the host activity finishes. The captcha image
 * loads when the view is created and again on each tap.
 */
package com.pririvan.totalk.ui.login;

import android.app.Activity;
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

import androidx.fragment.app.Fragment;

import com.pririvan.totalk.R;
import com.pririvan.totalk.business.CountDownHandler;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.ObjectHttpCallback;
import com.pririvan.totalk.ui.base.BaseFragment;
import com.pririvan.totalk.ui.main.MainActivity;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.vo.RegisterVO;
import com.safedk.android.utils.Logger;

import java.util.TreeMap;

/**
 * 获取邮箱校验码、邮箱验证码登录
 */
public class LoginByEmailFragment extends BaseFragment
        implements View.OnClickListener {

    private EditText mEditEmail;
    private EditText mEditVerifyCode;
    private TextView mTextSendCode;
    private TextView mTextCountDown;

    /**
     * Captcha image and the field where its text is typed; that text is sent as imageCode when
     * requesting the email code.
     */
    private ImageView mImgVerifyCodeImageView;
    private EditText mEditImgVerificationCode;

    private void fetchEmailVerifyCode() {
        String email = mEditEmail.getText().toString();
        String code = mEditImgVerificationCode.getText().toString();

        if (TextUtils.isEmpty(email)) {
            ToastUtils.showResId(R.string.please_input_email);
            return;
        }

        // Email and captcha text must both be non-empty; nothing else about their format is
        // checked here.
        if(TextUtils.isEmpty(code)) {
            ToastUtils.showResId(R.string.please_input_img_verify_code);
            return;
        }

        // TreeMap keeps the parameter keys sorted.
        TreeMap<String, String> params = new TreeMap<>();
        params.put("email", email);
        params.put("imageCode", code);

        // A new CountDownHandler is made per request and bound to the countdown and send views.
        CountDownHandler countDownHandler = new CountDownHandler(mContext, mTextCountDown, mTextSendCode);

        ApiHelper.postAndNotify(ApiUrls.getLoginSendEmailCodeUrl(), params, countDownHandler);

    }

    /**
     * The keyboard is hidden before the screen is left.
     */
    private void handleLoginResult(RegisterVO responseVO) {
        AppUtils.hideKeyboard(mContext, mEditEmail);

        AppConfig.getInstance().saveRegisterInfo(responseVO);
        // isConfigPwd is read after saveRegisterInfo, so it reflects the account that just logged
        // in.
        Class<?> DestActivity = AppConfig.getInstance().isConfigPwd() ? MainActivity.class :
                PwdInitActivity.class;

        // 跳转到目标业务Activity
        Intent intent = new Intent(mContext, DestActivity);
        // Flags the destination with isReportDevice set to true.
        intent.putExtra("isReportDevice", true);
        startActivityFromFragment(this, intent);
        ((Activity) mContext).finish();
    }

    private void login() {
        String code = mEditVerifyCode.getText().toString();
        String email = mEditEmail.getText().toString();

        if (TextUtils.isEmpty(email)) {
            ToastUtils.showResId(R.string.please_input_email);
            return;
        }

        if (TextUtils.isEmpty(code)) {
            ToastUtils.showResId(R.string.please_input_verify_code);
            return;
        }

        TreeMap<String, String> params = new TreeMap<>();
        params.put("email", email);
        params.put("emailCode", code);

        // Progress shows on start and is dismissed on request end; a failure shows the exception
        // message, and a parsed body goes to handleLoginResult.
        ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getLoginByEmailCodeUrl())
                .setParams(params)
                .enqueue(new ObjectHttpCallback<RegisterVO>(RegisterVO.class) {
                    @Override
                    public void onFailure2(ApiResultException e) {
                        ToastUtils.showShort(e.getMessage());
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
                    public void onBodyParsed(RegisterVO obj) {
                        handleLoginResult(obj);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // The confirm button logs in, the send text requests the email code, and tapping the
        // captcha image loads a fresh one.
        if(id == R.id.btn_ok) {
            login();
        } else if (id == R.id.text_send_verify_code) {
            fetchEmailVerifyCode();
        } else if (id == R.id.verification_code_img) {
            ApiHelper.loadVerificationImage(mContext, mImgVerifyCodeImageView);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login_by_email, container, false);

        mEditEmail = rootView.findViewById(R.id.edit_email_address);
        mImgVerifyCodeImageView = rootView.findViewById(R.id.verification_code_img);
        mEditImgVerificationCode = rootView.findViewById(R.id.edit_img_verification);
        mEditVerifyCode = rootView.findViewById(R.id.edit_verify_code);
        mTextSendCode = rootView.findViewById(R.id.text_send_verify_code);
        mTextCountDown = rootView.findViewById(R.id.text_countdown);

        // Autofill is turned off for the email field on API 26 and above, where the call exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mEditEmail.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }

        rootView.findViewById(R.id.btn_ok).setOnClickListener(this);
        mTextSendCode.setOnClickListener(this);
        mImgVerifyCodeImageView.setOnClickListener(this);

        // The first captcha is fetched as soon as the view is built, so the image field has
        // something to match.
        ApiHelper.loadVerificationImage(mContext, mImgVerifyCodeImageView);

        return rootView;
    }

    /**
     * Logs a fixed tag, then starts the intent from the fragment; a null intent is dropped.
     */
    public static void startActivityFromFragment(Fragment fragment, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        fragment.startActivity(intent);
    }
}
