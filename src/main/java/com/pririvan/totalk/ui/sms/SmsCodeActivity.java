/*
 * Shows a four-box verification-code screen for one phone number, in SMS or voice style, and posts
 * the entered code to one of several endpoints chosen by the action extra. Callers launch it
 * through start or startAuth, which copy the country code, number, action and, for social binding,
 * a token and an id into the intent. onCreate reads these into fields before initView builds the
 * UI. Each box's watcher moves focus and, once the boxes hold four characters together, calls
 * requestVerifyCode, which dispatches to forgetPay, mobileModify or bindByVerifyCode. A
 * CountDownHandler started in initView blocks the back button until it finishes and is reset in
 * onDestroy.
 */
package com.pririvan.totalk.ui.sms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririvan.totalk.AppLifecycleManager;
import com.pririvan.totalk.R;
import com.pririvan.totalk.business.FaReportWorker;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.ObjectHttpCallback;
import com.pririvan.totalk.http.PostRequest;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.ui.login.LoginActivity;
import com.pririvan.totalk.ui.login.PwdInitActivity;
import com.pririvan.totalk.ui.main.MainActivity;
import com.pririvan.totalk.ui.me.MobileModifyActivity;
import com.pririvan.totalk.ui.me.SmsCodeResultActivity;
import com.pririvan.totalk.ui.wallet.ForgetPayPwsActivity;
import com.pririvan.totalk.ui.wallet.SetWalletPasswordActivity;
import com.pririvan.totalk.util.ThirdPartyLoginHelper;
import com.pririvan.totalk.business.CountDownHandler;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.vo.OAuthLoginVO;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMUserInfo;

import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsCodeActivity extends BaseActivity {

    /**
     * Intent extra keys; startAuth reads the same keys from the caller's Bundle, so a Bundle built
     * with them can be forwarded as is.
     */
    public static final String SMS_COUNTRY_CODE_KEY = "sms_country_code_key";
    public static final String SMS_NUMBER_KEY = "sms_number_key";
    public static final String IS_SMS_TYPE_KEY = "is_sms_type_key";

    /**
     * ACTION_KEY carries one of the action values below; requestVerifyCode switches on it, and a
     * value matching none of its cases sends no request.
     */
    public static final String ACTION_KEY = "action_key";
    public static final String ACTION_MOBILE_MODIFY = "action_ mobile_modify";

    /**
     * Keys for the social-login token and account id, read from the intent again in
     * bindByVerifyCode; the token is sent as accessToken for every provider, the id only as
     * weChatId or facebookId.
     */
    public static final String ACTION_BIND_TOKEN_KEY = "action_bind_token_key";
    public static final String ACTION_BIND_ID_KEY = "action_bind_id_key";
    public static final String ACTION_LOGIN_BIND_WECHAT = "action_bind_wechat";
    public static final String ACTION_LOGIN_BIND_GOOGLE = "action_bind_google";
    public static final String ACTION_LOGIN_BIND_FACEBOOK = "action_bind_facebook";
    public static final String ACTION_FORGET_PAY = "action_forget_pay";

    /**
     * Only the exact string "91027" as resultCode gives SMS mode; any other value, null included,
     * stores false and shows the voice variant. The bind token and id extras are not set here, so
     * bindByVerifyCode would read them as null.
     */
    public static void start(Context context, String resultCode, String countryCode, String number, String action) {
        Intent intent = new Intent(context, SmsCodeActivity.class);
        boolean isSms = TextUtils.equals(resultCode, "91027");
        intent.putExtra(IS_SMS_TYPE_KEY, isSms);
        intent.putExtra(SMS_COUNTRY_CODE_KEY, countryCode);
        intent.putExtra(SMS_NUMBER_KEY, number);
        intent.putExtra(ACTION_KEY, action);
        context.startActivity(intent);
    }

    /**
     * Each expected key is copied from params; by Bundle defaults a missing boolean reads as false
     * and a missing string as null.
     */
    public static void startAuth(Context context, Bundle params) {
        Intent intent = new Intent(context, SmsCodeActivity.class);
        intent.putExtra(IS_SMS_TYPE_KEY, params.getBoolean(IS_SMS_TYPE_KEY));
        intent.putExtra(SMS_COUNTRY_CODE_KEY, params.getString(SMS_COUNTRY_CODE_KEY));
        intent.putExtra(SMS_NUMBER_KEY, params.getString(SMS_NUMBER_KEY));
        intent.putExtra(ACTION_KEY, params.getString(ACTION_KEY));
        intent.putExtra(ACTION_BIND_TOKEN_KEY, params.getString(ACTION_BIND_TOKEN_KEY));
        intent.putExtra(ACTION_BIND_ID_KEY, params.getString(ACTION_BIND_ID_KEY));
        context.startActivity(intent);
    }

    private EditText mEt1;
    private EditText mEt2;
    private EditText mEt3;
    private EditText mEt4;
    /**
     * Created and started in initView; until it reports finished, onBackPressed ignores back
     * presses.
     */
    private CountDownHandler mSmsCountDownHandler;

    /**
     * True for the SMS layout, false for voice; set once in onCreate.
     */
    private boolean sIsSms;
    private String mCountryCode;
    private String mPhoneNumber;
    private String mAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initToolbar();
        setContentView(R.layout.activity_sms_code);

        Intent intent = getIntent();
        // Defaults to true, so an intent without the flag shows the SMS variant.
        sIsSms = intent.getBooleanExtra(IS_SMS_TYPE_KEY, true);
        mCountryCode = intent.getStringExtra(SMS_COUNTRY_CODE_KEY);
        mPhoneNumber = intent.getStringExtra(SMS_NUMBER_KEY);
        mAction = intent.getStringExtra(ACTION_KEY);
        // Must follow setContentView and the field assignments, because initView looks up views
        // and formats the number from mCountryCode and mPhoneNumber.
        initView();
    }

    @Override
    public void onBackPressed() {
        // While the countdown runs, back does nothing; after it finishes, or when no handler
        // exists yet, the default back behavior runs.
        if (mSmsCountDownHandler != null) {
            if (mSmsCountDownHandler.isFinished()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers the activity being destroyed before initView created the handler.
        if (mSmsCountDownHandler != null) {
            mSmsCountDownHandler.reset();
        }
    }

    private void initToolbar() {
        setToolbarCustomTheme(R.color.color_357DF9);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0f);
        }
        setStatusBarColorWithDarkText(getResources().getColor(R.color.white));
    }

    private void initView() {
        ImageView img1 = findViewById(R.id.code_iv_1);
        ImageView img2 = findViewById(R.id.code_iv_2);
        ImageView imgCode = findViewById(R.id.code_iv);
        TextView codeTitle = findViewById(R.id.code_tv_title);
        TextView codeContent = findViewById(R.id.code_content_tv);
        mEt1 = findViewById(R.id.edit_1);
        mEt2 = findViewById(R.id.edit_2);
        mEt3 = findViewById(R.id.edit_3);
        mEt4 = findViewById(R.id.edit_4);
        TextView txtCountDown = findViewById(R.id.text_countdown);

        // Each watcher gets its box's index so afterTextChanged knows which neighbor takes focus.
        mEt1.addTextChangedListener(new SmsCodeWatcher(1));
        mEt2.addTextChangedListener(new SmsCodeWatcher(2));
        mEt3.addTextChangedListener(new SmsCodeWatcher(3));
        mEt4.addTextChangedListener(new SmsCodeWatcher(4));

        // For example country code 44 and number 7700900123 give "+447700900123", which is
        // inserted into the description text.
        String mPhoneNumberStr = "+" + mCountryCode + mPhoneNumber;
        if (sIsSms) {
            img1.setBackgroundResource(R.drawable.ic_smscode_blue_1);
            img2.setBackgroundResource(R.drawable.ic_smscode_blue_2);
            imgCode.setBackgroundResource(R.drawable.ic_smscode);
            codeTitle.setText(R.string.enter_sms_code);
            codeContent.setText(String.format(getString(R.string.sms_content), mPhoneNumberStr));
        } else {
            img1.setBackgroundResource(R.drawable.ic_voicecode_green_1);
            img2.setBackgroundResource(R.drawable.ic_voicecode_green_2);
            imgCode.setBackgroundResource(R.drawable.ic_voicecode);
            codeTitle.setText(R.string.enter_voice_code);
            codeContent.setText(String.format(getString(R.string.call_sms_content), mPhoneNumberStr));
        }

        // Starts at once, so back is blocked from the moment the screen is shown.
        mSmsCountDownHandler = new CountDownHandler(this, txtCountDown);
        mSmsCountDownHandler.start();
        // post delays showing the keyboard until the view is attached to the window, so the first
        // box can take focus and input.
        mEt1.post(() -> AppUtils.showKeyboard(this, mEt1));
    }

    /**
     * position runs 1 to 4 and maps to mEt1 to mEt4; any other value reaches default and does
     * nothing.
     */
    private class SmsCodeWatcher implements TextWatcher {
        private int position;

        SmsCodeWatcher(int position) {
            this.position = position;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // A filled box moves focus to the next one; an emptied box, such as after a delete,
            // moves focus back to the previous one. Box 1 has no previous box and box 4 no next
            // one.
            switch (position) {
                case 1:
                    if (s != null && s.length() >= 1) {
                        mEt2.requestFocus();
                        // Verification fires from whichever box completes the code, so filling the
                        // boxes out of order still triggers it. Example: boxes 1, 2 and 4 hold 1,
                        // 2, 4; typing 3 into box 3 makes getCode return "1234", length 4, and
                        // requestVerifyCode runs.
                        if (getCode().length() == 4) {
                            requestVerifyCode();
                        }
                    }
                    break;
                case 2:
                    if (s != null && s.length() >= 1) {
                        mEt3.requestFocus();
                        if (getCode().length() == 4) {
                            requestVerifyCode();
                        }
                    } else {
                        mEt1.requestFocus();
                    }
                    break;
                case 3:
                    if (s != null && s.length() >= 1) {
                        mEt4.requestFocus();
                        if (getCode().length() == 4) {
                            requestVerifyCode();
                        }
                    } else {
                        mEt2.requestFocus();
                    }
                    break;
                case 4:
                    if (s != null && s.length() >= 1) {
                        if (getCode().length() == 4) {
                            requestVerifyCode();
                        }
                    } else {
                        mEt3.requestFocus();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The leading empty string forces string concatenation of the four Editable values in box
     * order. Empty boxes add nothing, so the length counts filled characters, not positions.
     */
    public String getCode() {
        return "" + mEt1.getText() + mEt2.getText() + mEt3.getText() + mEt4.getText();
    }

    private void requestVerifyCode() {
        // The keyboard is hidden before any request starts.
        AppUtils.hideKeyboard(this, mEt1);
        // Only a completely empty code is rejected here; the watchers already require length 4
        // before calling.
        if (TextUtils.isEmpty(getCode())) {
            ToastUtils.showResId(R.string.please_input_verify_code);
            return;
        }

        // Each branch posts the same code to a different endpoint with its own parameter names.
        switch (mAction) {
            case ACTION_LOGIN_BIND_WECHAT:
            case ACTION_LOGIN_BIND_GOOGLE:
            case ACTION_LOGIN_BIND_FACEBOOK:
                bindByVerifyCode();
                break;
            case ACTION_MOBILE_MODIFY:
                mobileModify();
                break;
            case ACTION_FORGET_PAY:
                forgetPay();
                break;
            default:
                break;
        }
    }

    /**
     * Sends the account id and code to the SMS-code verify URL. On success it closes itself and
     * the forget-pay-password screen and opens wallet password setup; a failure only shows a
     * toast, leaving the boxes for another try.
     */
    private void forgetPay() {
        TreeMap<String, Object> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("verifyCode", getCode());

        PostRequest request = ApiHelper.newRequestBuilder().setUrl(ApiUrls.getSmsCodeVerifyUrl()).setParams(params);
        request.enqueue(new ResultCallback() {
            @Override
            public void onSuccess(String body) {
                finish();
                // 关闭忘记支付密码界面
                AppLifecycleManager.getInstance().finishActivitiesOfClass(ForgetPayPwsActivity.class);
                // 跳转到设置支付密码界面
                startActivity(new Intent(SmsCodeActivity.this, SetWalletPasswordActivity.class));
            }

            @Override
            public void onFailure2(ApiResultException e) {
                ToastUtils.showShort(e.getMessage());
            }

            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onRequestEnd() {
                dismissProgress();
            }
        });
    }

    /**
     * The parameter names here are districtCode and smsCode, unlike district and code in
     * bindByVerifyCode.
     */
    private void mobileModify() {
        TreeMap<String, Object> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("mobileNo", mPhoneNumber);
        params.put("districtCode", mCountryCode);
        params.put("smsCode", getCode());
        // Built before enqueue so the callback can use it, e.g. "+447700900123".
        String mobileNumber = "+" + mCountryCode + mPhoneNumber;

        PostRequest request = ApiHelper.newRequestBuilder().setUrl(ApiUrls.getModifyMobileNoUrl()).setParams(params);
        request.enqueue(new ResultCallback() {
            @Override
            public void onSuccess(String body) {
                try {
                    // The stored number comes from the server's mobileNo field, but the country
                    // code is the local one. If the body has no mobileNo, getString throws, the
                    // error is logged, nothing is saved and the screen stays open.
                    JSONObject object = new JSONObject(body);
                    AppConfig.getInstance().setLocalMobileNumber(object.getString("mobileNo"));
                    AppConfig.getInstance().setCountryCode(mCountryCode);

                    startActivity(new Intent(SmsCodeActivity.this, SmsCodeResultActivity.class));
                    // The mobile-modify screen is closed, then the chat service profile phone is
                    // updated: substring(1) drops the leading plus and %2B, the percent-encoded
                    // plus, takes its place, so "+447700900123" becomes "%2B447700900123".
                    AppLifecycleManager.getInstance().finishActivitiesOfClass(MobileModifyActivity.class);

                    // 更新环信手机号
                    EMClient.getInstance().userInfoManager().updateOwnInfoByAttribute(EMUserInfo.EMUserInfoType.PHONE, "%2B" + mobileNumber.substring(1), null);
                    // finish runs last, only when parsing succeeded.
                    finish();
                } catch (JSONException e) {
                    AppLogger.error("mobileModify, e: " + e);
                }
            }

            @Override
            public void onFailure2(ApiResultException e) {
                ToastUtils.showShort(e.getMessage());
            }

            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onRequestEnd() {
                dismissProgress();
            }
        });
    }

    /**
     * Fields shared by all providers are added first; the switch picks the provider URL and id
     * field. Google gets no id field, only the token.
     */
    private void bindByVerifyCode() {
        TreeMap<String, Object> params = new TreeMap<>();
        params.put("mobileNo", mPhoneNumber);
        params.put("district", mCountryCode);
        params.put("code", getCode());
        params.put("accessToken", getIntent().getStringExtra(ACTION_BIND_TOKEN_KEY));

        String postUrl = null;
        switch (mAction) {
            case ACTION_LOGIN_BIND_WECHAT:
                postUrl = ApiUrls.getWeChatBindByVerifyCodeUrl();
                params.put("weChatId", getIntent().getStringExtra(ACTION_BIND_ID_KEY));
                params.put("weChatAppId", ThirdPartyLoginHelper.getInstance().getWeChatAppId());
                break;
            case ACTION_LOGIN_BIND_GOOGLE:
                postUrl = ApiUrls.getGoogleBindByVerifyCodeUrl();
                break;
            case ACTION_LOGIN_BIND_FACEBOOK:
                postUrl = ApiUrls.getFacebookBindByVerifyCodeUrl();
                params.put("facebookId", getIntent().getStringExtra(ACTION_BIND_ID_KEY));
                break;
            default:
                break;
        }

        // Only key names are logged, so values such as the code and token are not written.
        AppLogger.debug("SmsCodeActivity, bindByVerifyCode map: " + params.keySet());
        PostRequest bindRequest = ApiHelper.newRequestBuilder().setUrl(postUrl).setParams(params);
        // The response body is parsed into OAuthLoginVO before onBodyParsed is called.
        bindRequest.enqueue(new ObjectHttpCallback<OAuthLoginVO>(OAuthLoginVO.class) {

            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onBodyParsed(OAuthLoginVO vo) {
                // Login info is saved before routing, since handleRegisterResult then reads
                // password state from the same AppConfig.
                AppConfig.getInstance().saveOAuthLoginInfo(vo);

                if (TextUtils.equals(vo.getResultCode(), "91030")) {
                    FaReportWorker.start();
                }
                handleRegisterResult(vo);
            }

            @Override
            public void onFailure2(ApiResultException e) {
                ToastUtils.showShort(e.getMessage());
                // A failed bind allows no retry on this screen: cancel clears login data and
                // returns to a new login screen.
                SmsCodeActivity.this.cancel();
            }

            @Override
            public void onRequestEnd() {
                dismissProgress();
            }
        });
    }

    /**
     * 取消绑定
     */
    private void cancel() {
        // Data is cleared and any open LoginActivity is closed before a new login screen starts,
        // so the new one does not sit over the old one.
        LoginActivity.clearAllData();
        AppLifecycleManager.getInstance().finishActivitiesOfClass(LoginActivity.class);
        finish();
        LoginActivity.startLoginActivity();
    }

    /**
     * Routes to the main screen when a password is configured, otherwise to password setup.
     */
    private void handleRegisterResult(OAuthLoginVO vo) {
        Class<?> nextActivity;
        if (AppConfig.getInstance().isConfigPwd()) {
            nextActivity = MainActivity.class;
        } else {
            nextActivity = PwdInitActivity.class;
        }

        Intent intent = new Intent(SmsCodeActivity.this, nextActivity);
        // isReportDevice is always true on this path.
        intent.putExtra("isReportDevice", true);
        startActivity(intent);

        // Closing the login screens and this one keeps back from the next screen from returning
        // into the login flow.
        AppLifecycleManager.getInstance().finishActivitiesOfClass(LoginActivity.class);
        finish();
    }
}
