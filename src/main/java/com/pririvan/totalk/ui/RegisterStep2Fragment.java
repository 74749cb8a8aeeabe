/*
 * Second step of the phone flow: requests a verification code for the number and country code
 * passed from the first step, runs a 60-second resend countdown, and submits the typed code to the
 * register or the SMS login URL depending on isRegister. Sending a code by SMS or by voice both
 * restart CountdownHandler, which ticks once a second and calls updateCountdownView until it
 * returns false, when the resend links replace the countdown. Two submit error codes open dialogs
 * that flip isRegister and resubmit, or return to login. On success the result is saved and the
 * user moves to PwdInitActivity or MainActivity.
 */
package com.pririvan.totalk.ui;

import com.pririvan.totalk.ui.login.LoginActivity;
import com.pririvan.totalk.ui.login.PwdInitActivity;
import com.pririvan.totalk.ui.main.MainActivity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.network.Api;
import com.pririvan.totalk.network.ApiException;
import com.pririvan.totalk.network.JsonCallback;
import com.pririvan.totalk.network.StringCallback;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.Logger;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.view.LinkTextView;
import com.pririvan.totalk.vo.RegisterVO;

import java.lang.ref.WeakReference;
import java.util.TreeMap;

/**
 * 输入验证码界面
 *
 */
public class RegisterStep2Fragment extends ProgressFragment implements View.OnClickListener, LinkTextView.OnLinkClickListener {

    /**
     * Initial value of the countdown, which resetCountdown restores.
     */
    private static final int COUNTDOWN_SECONDS = 60;

    // 从上一个页面传递过来的参数
    private boolean isRegister;
    /**
     * mobileNumber and countryCode go with every request below; isRegister picks the submit URL
     * and the success target, and the two dialogs can change it later.
     */
    private String mobileNumber;
    private String countryCode;

    // 输入框
    private EditText verifyCodeEdit;

    // 倒计时
    private TextView countdownText;
    private LinkTextView resendLinkText;

    /**
     * Created by the first code request and reused afterwards, so every restart goes through the
     * same handler and only one countdown is pending at a time.
     */
    private CountdownHandler countdownHandler;
    private int smsLinkId;
    private int callLinkId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        if (b != null) {
            isRegister = b.getBoolean("arg_is_register");
            mobileNumber = b.getString("arg_mobile_number");
            countryCode = b.getString("arg_country_code");
        }

        // The first code is requested when the fragment is first created, before any view exists.
        if (savedInstanceState == null) {
            requestSmsCode();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_register_step2, container, false);

        verifyCodeEdit = rootView.findViewById(R.id.edit_verify_code);

        countdownText = rootView.findViewById(R.id.text_countdown);
        resendLinkText = rootView.findViewById(R.id.text_resend);

        rootView.findViewById(R.id.btn_done).setOnClickListener(this);

        // 详情
        TextView detailTipText = rootView.findViewById(R.id.text_already_send);
        // Fills the two placeholders of register_second_detail with the country code first, then
        // the number.
        detailTipText.setText(getString(R.string.register_second_detail, countryCode, mobileNumber));

        setupResendLinks();

        return rootView;
    }

    private void setupResendLinks() {
        String linkText = getString(R.string.resend_sms_or_call_code);

        // 1, 获取短信验证码关键字的开始位置和结束位置
        String keySmsCode = getString(R.string.key_sms_code);
        // Each keyword is searched inside the full resend sentence, so each link covers exactly
        // its keyword: end is start plus the keyword's length.
        int smsStartIndex = linkText.indexOf(keySmsCode);
        int smsEndIndex = smsStartIndex + keySmsCode.length();

        // 2, 获取语音验证码关键字的开始位置和结束位置
        String keyCallCode = getString(R.string.key_call_code);
        int callStartIndex = linkText.indexOf(keyCallCode);
        int callEndIndex = callStartIndex + keyCallCode.length();

        // 3, 获取颜色值
        Resources res = getResources();
        int defaultTextColor = res.getColor(R.color.colorAccent);
        int pressedTextColor = res.getColor(R.color.colorPrimaryDark);
        int pressedBgColor = res.getColor(R.color.background_link_pressed);

        // 4, 添加连接点击事件
        resendLinkText.setClickableText(linkText);
        // The returned ids are what onLinkClick compares against to choose SMS or voice.
        smsLinkId = resendLinkText.addStyledLink(smsStartIndex, smsEndIndex,
                this, keySmsCode, false, defaultTextColor, pressedTextColor, 0, pressedBgColor);
        callLinkId = resendLinkText.addStyledLink(callStartIndex, callEndIndex,
                this, keyCallCode, false, defaultTextColor, pressedTextColor, 0, pressedBgColor);

        Logger.debug("mSmsCodeLinkId:" + smsLinkId + ", mCallCodeLinkId:" + callLinkId);
    }

    /**
     * 更新倒计时UI，countDownNumber <= 0，轮询结束
     */
    private boolean updateCountdownView(int countDownNumber) {
        // Returns true while the count is positive, telling the handler to schedule the next tick;
        // for example 59 shows the countdown text and hides the links, while 0 does the reverse
        // and returns false.
        if (countDownNumber > 0) {
            if (countdownText.getVisibility() != View.VISIBLE) {
                countdownText.setVisibility(View.VISIBLE);
            }

            if (resendLinkText.getVisibility() == View.VISIBLE) {
                // INVISIBLE rather than GONE keeps the view's space in the layout while it is
                // hidden.
                resendLinkText.setVisibility(View.INVISIBLE);
            }

            // 显示倒计时
            countdownText.setText(getString(R.string.countdown_resend, countDownNumber));

            return true;
        } else {
            // 隐藏倒计时
            if (countdownText.getVisibility() == View.VISIBLE) {
                countdownText.setVisibility(View.INVISIBLE);
            }

            // 显示可点击内容
            if (resendLinkText.getVisibility() != View.VISIBLE) {
                resendLinkText.setVisibility(View.VISIBLE);
            }

            return false;
        }
    }

    @Override
    public void onLinkClick(String clickText, int linkID, Object attachment) {
        Logger.debug("onLinkTextClick, clickText:" + clickText + ", linkID:" + linkID + ", attachment:" + attachment);

        // Either link sends a new code and restarts the countdown; the first tick of that
        // countdown hides the links again.
        if (linkID == smsLinkId) {
            requestSmsCode();
        } else if (linkID == callLinkId) {
            requestCallCode();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_done:
                submitVerifyCode();
                break;
        }
    }

    /**
     * 获取短信验证码
     */
    private void requestSmsCode() {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("mobileNo", mobileNumber);
        params.put("districtCode", countryCode);

        // Only errors are handled here, and the countdown below starts right away without waiting
        // for the server's reply, so it runs even when the request fails.
        Api.getPostBuilder()
                .setUrl(ApiUrls.getSmsCodeSendV3Url())
                .setParams(params)
                .execute(new StringCallback(context) {
                    @Override
                    public void onError(ApiException error) {
                        ToastUtils.showShort(error.getMessage());
                    }
                });

        // 启动倒计时
        if (countdownHandler == null) {
            countdownHandler = new CountdownHandler(this);
        }
        // Resetting first removes any pending tick and sets the count back to 60; the immediate
        // message then shows 59 and schedules the next tick one second later.
        countdownHandler.resetCountdown();
        countdownHandler.sendEmptyMessage(1);
    }

    /**
     * 获取语音验证码
     */
    private void requestCallCode() {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("mobileNo", mobileNumber);
        params.put("districtCode", countryCode);

        // Same parameters as the SMS request, sent to the voice code URL; the countdown restart
        // below is the same as in requestSmsCode.
        Api.getPostBuilder()
                .setUrl(ApiUrls.getSoundVerifyCodeSendUrl())
                .setParams(params)
                .execute(new StringCallback(context) {
                    @Override
                    public void onError(ApiException error) {
                        ToastUtils.showShort(error.getMessage());
                    }
                });

        // 重新启动倒计时
        if (countdownHandler == null) {
            countdownHandler = new CountdownHandler(this);
        }
        countdownHandler.resetCountdown();
        countdownHandler.sendEmptyMessage(1);
    }

    /**
     * 提交验证码
     */
    private void submitVerifyCode() {
        String verifyCode = verifyCodeEdit.getText().toString();

        // Only emptiness is checked; the code's length and format are left to the server.
        if (TextUtils.isEmpty(verifyCode)) {
            ToastUtils.showResId(R.string.please_input_verify_code);
            return;
        }

        // 1, 确定注册或者登录
        String url;
        if (isRegister) {
            url = ApiUrls.getRegisterUrl();
        } else {
            url = ApiUrls.getLoginBySmsCodeUrl();
        }

        Logger.debug("----------- register, mUrl:" + url);

        // 2, 提交验证码
        TreeMap<String, String> params = new TreeMap<>();
        // Register and login send the same three parameters; only the URL chosen above differs.
        params.put("mobileNo", mobileNumber);
        params.put("districtCode", countryCode);
        params.put("smsCode", verifyCode);

        Api.getPostBuilder()
                .setUrl(url)
                .setParams(params)
                .execute(new JsonCallback<RegisterVO>(context, RegisterVO.class) {
                    @Override
                    public void onSuccess(RegisterVO result) {
                        onRegisterSuccess(result);
                    }

                    @Override
                    public void onError(ApiException error) {
                        // Error code 91010 opens the dialog offering to switch to login and 91007
                        // the one offering to switch to register; any other error is only shown as
                        // a toast.
                        if ("91010".equals(error.getCode())) {
                            showChangeToLoginDialog();
                        } else if ("91007".equals(error.getCode())) {
                            showChangeToRegisterDialog();
                        } else {
                            ToastUtils.showShort(error.getMessage());
                        }
                    }

                    @Override
                    public void onStart() {
                        // The progress indicator is tied to this request: shown in onStart and
                        // hidden in onFinish.
                        showRequesting();
                    }

                    @Override
                    public void onFinish() {
                        hideProgress();
                    }
                });
    }

    /**
     * 该手机已注册，提示改为登录
     */
    private void showChangeToLoginDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.tip)
                .setMessage(R.string.change_to_login_tip);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Switches this screen to login mode and resubmits the code currently in the
                // field, so the next request goes to the SMS login URL.
                isRegister = false;
                submitVerifyCode();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                returnToLogin();
            }
        });

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // Neither the back key nor a touch outside dismisses the dialog, so the user must choose
        // OK or cancel.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * 该手机号未注册，提示改为注册
     */
    private void showChangeToRegisterDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.tip)
                .setMessage(R.string.change_to_register_tip);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Switches to register mode and resubmits the same code, this time to the register
                // URL.
                isRegister = true;
                submitVerifyCode();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                returnToLogin();
            }
        });

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * 跳转回登录界面
     */
    private void returnToLogin() {
        LoginActivity.startLoginActivity();
    }

    /**
     * 注册或登录成功后的处理
     */
    private void onRegisterSuccess(RegisterVO result) {
        // 1, 保存注册信息
        AppConfig.getInstance().saveRegisterInfo(result);

        // 2, 登录且未设置密码时需要设置密码
        Class cls;
        // Only a login by an account without a configured password goes to PwdInitActivity; a
        // registration always goes to MainActivity, as does a login with a password already set.
        if (!isRegister && !AppConfig.getInstance().isConfigPwd()) {
            cls = PwdInitActivity.class;
        } else {
            cls = MainActivity.class;
        }

        // 3, 跳转
        if (!isAdded() || getActivity() == null) {
            // The registration info is saved before this check, so a detached fragment still keeps
            // the saved data and only skips the navigation.
            return;
        }
        startActivity(new Intent(context, cls));

        // 4 关闭键盘，结束当前界面
        AppUtils.hideKeyboard(context, verifyCodeEdit);
        // The keyboard is hidden first, then the host activity finishes once the target activity
        // has been started.
        getActivity().finish();
    }

    /**
     * A static nested class that reaches the fragment only through a WeakReference, so delayed
     * tick messages do not keep a destroyed fragment reachable.
     */
    private static class CountdownHandler extends Handler {

        /**
         * Lowered by one per tick and set back to the start value whenever the countdown stops or
         * is restarted.
         */
        private int remainingSeconds = COUNTDOWN_SECONDS;
        private WeakReference<RegisterStep2Fragment> fragmentRef;

        CountdownHandler(RegisterStep2Fragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Decremented before display, so the first tick after a reset shows 59 and the
                // 59th shows 1; the 60th reaches 0, shows the links and resets.
                remainingSeconds --;
                if (fragmentRef.get() != null) {
                    RegisterStep2Fragment fragment = fragmentRef.get();
                    // If the fragment has been collected or is no longer added, the countdown
                    // stops and resets instead of touching its views.
                    if (fragment.isAdded()) {
                        boolean displayResult = fragment.updateCountdownView(remainingSeconds);
                        if (displayResult) {
                            sendEmptyMessageDelayed(1, 1000);
                        } else {
                            resetCountdown();
                        }
                    } else {
                        resetCountdown();
                    }
                } else {
                    resetCountdown();
                }
            }
        }

        /**
         * 重置倒计时
         */
        void resetCountdown() {
            remainingSeconds = COUNTDOWN_SECONDS;
            // Removing pending what=1 messages means a restart cannot leave an older tick chain
            // running alongside the new one.
            if (hasMessages(1)) {
                removeMessages(1);
            }
        }
    }
}
