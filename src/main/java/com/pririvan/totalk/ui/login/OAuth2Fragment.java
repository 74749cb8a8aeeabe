/*
 * Confirms a phone number and binds it to a third-party sign-in, then moves on to the main screen
 * or to password setup. The arguments supply the provider action, its token and id, the default
 * country, and the number and code the user must repeat. The number watcher and setBtnEnable
 * enable the OK button. OK checks the entry against those arguments and calls bind, which posts a
 * provider-specific request. On success the login info is saved and a new-user flag is shared
 * through LoginVM and an intent. LoginActivity instances are then finished, and on failure the
 * fragment backs out.
 */
package com.pririvan.totalk.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.pririvan.totalk.App;
import com.pririvan.totalk.AppLifecycleManager;
import com.pririvan.totalk.R;
import com.pririvan.totalk.business.FaReportWorker;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.LoginVM;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.ObjectHttpCallback;
import com.pririvan.totalk.ui.base.BaseFragment;
import com.pririvan.totalk.ui.main.MainActivity;
import com.pririvan.totalk.ui.other.CountrySelectActivity;
import com.pririvan.totalk.util.ThirdPartyLoginHelper;
import com.pririvan.totalk.util.PhoneInputWatcher;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.vo.OAuthLoginVO;
import com.safedk.android.utils.Logger;

import java.util.TreeMap;

public class OAuth2Fragment extends BaseFragment implements View.OnClickListener {

    /**
     * Request code for the country picker, matched again in onActivityResult.
     */
    private int COUNTRY_CODE = 100;
    private EditText mEditNumber;
    private TextView mTextCountryCode, mTextTop;
    /**
     * mCountryRegion holds a region such as "US" and mCountryCode a calling code such as "1". The
     * two are set together, from the arguments or from the picker, and both feed the phone-number
     * check.
     */
    private String mCountryRegion;
    private String mCountryCode;
    /**
     * The number and calling code given in the arguments; onClick accepts the entry only when it
     * equals both.
     */
    private String mNumber, mCode;
    private PhoneInputWatcher mPhoneNumberTextWatch;
    private Button mBtnOk;

    /**
     * With no arguments there is no token or provider, so it toasts and goes back without sending
     * a request.
     */
    private void bind(String mobileNo) {
        final Bundle arguments = getArguments();
        if (arguments == null) {
            ToastUtils.showShort("failed");
            ((LoginActivity) mContext).onBackPressed();
            return;
        }

        String url = null;
        // mobileNo, district and accessToken are put in for every provider; the switch below adds
        // provider-specific fields.
        TreeMap<String, String> map = new TreeMap<>();
        map.put("mobileNo", mobileNo);
        map.put("district", mCountryCode);
        map.put("accessToken", arguments.getString("action_bind_token_key"));

        String action = arguments.getString("action_key");
        // action_bind_wechat adds the provider id and the app id, and action_bind_facebook adds
        // only the id. action_bind_google sends just the three shared fields.
        switch (action) {
            case "action_bind_wechat":
                url = ApiUrls.getWeChatBindUrl();
                map.put("weChatId", arguments.getString("action_bind_id_key"));
                map.put("weChatAppId", ThirdPartyLoginHelper.getInstance().getWeChatAppId());
                break;

            case "action_bind_facebook":
                url = ApiUrls.getFacebookBindUrl();
                map.put("facebookId", arguments.getString("action_bind_id_key"));
                break;

            case "action_bind_google":
                url = ApiUrls.getGoogleBindUrl();
                break;
        }

        // The access token is left out of the log
        AppLog.debug("SmsCodeActivity, bind map: " + map.keySet());

        ApiHelper.newRequestBuilder().setUrl(url)
                .setParams(map)
                .enqueue(new ObjectHttpCallback<OAuthLoginVO>(OAuthLoginVO.class) {
                    // Saves the login info before anything else. Result code "91030" is the only
                    // value treated as a new user, and it also starts FaReportWorker; any other
                    // success passes false.
                    @Override
                    public void onBodyParsed(OAuthLoginVO body) {
                        AppConfig.getInstance().saveOAuthLoginInfo(body);

                        boolean isNewUser = false;
                        if (TextUtils.equals(body.getResultCode(), "91030")) {
                            isNewUser = true;
                            FaReportWorker.start();
                        }

                        handleRegisterResult(body, isNewUser);
                    }

                    // A failure toasts the message and leaves the screen through the host's back
                    // handling.
                    @Override
                    public void onFailure2(ApiResultException e) {
                        ToastUtils.showShort(e.getMessage());
                        ((LoginActivity) mContext).onBackPressed();
                    }

                    @Override
                    public void onRequestEnd() {
                        dismissProgress();
                    }

                    @Override
                    public void onStart() {
                        showProgress();
                    }
                });
    }

    private void handleRegisterResult(OAuthLoginVO registerVO, boolean isNewUser) {
        // Chooses PwdInitActivity when AppConfig reports no password is set, and MainActivity
        // otherwise. The check runs after onBodyParsed has saved the login info.
        Class clazz = AppConfig.getInstance().isConfigPwd() ? MainActivity.class : PwdInitActivity.class;

        // Posts the flag to the app-wide LoginVM and also puts it on the intent. postValue
        // delivers it to observers asynchronously on the main thread.
        LoginVM loginVM = App.instance().getAppViewModelProvider().get(LoginVM.class);
        loginVM.isNewUser().postValue(isNewUser);

        Intent intent = new Intent(mContext, clazz);
        intent.putExtra("isReportDevice", true);
        intent.putExtra("isNewUser", isNewUser);

        startActivitySafe(this, intent);
        // Asks AppLifecycleManager to finish LoginActivity by class instead of finishing only the
        // host through mContext.
        AppLifecycleManager.getInstance().finishActivitiesOfClass(LoginActivity.class);
    }

    /**
     * Rewrites the field with s and puts the cursor at its end. OK is enabled only if
     * AppUtils.isValidPhoneNumber accepts s for the current region and code, so after a country
     * change the same digits are checked again against the new pair.
     */
    private void setBtnEnable(String s) {
        mEditNumber.setText(s);
        mEditNumber.setSelection(s.length());

        if (AppUtils.isValidPhoneNumber(mCountryRegion, mCountryCode, s)) {
            mBtnOk.setEnabled(true);
        } else {
            mBtnOk.setEnabled(false);
        }
    }

    /**
     * Must run after mPhoneNumberTextWatch is created in onCreateView. It passes the current
     * country to the watcher and refreshes the label.
     */
    private void setCountryCode() {
        mPhoneNumberTextWatch.setCountry(mCountryRegion, mCountryCode);
        mTextCountryCode.setText(getString(R.string.country_code_format, mCountryCode));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores other request codes, cancelled picks and missing data. Otherwise it checks the
        // current text again and then updates the watcher and the label.
        if (COUNTRY_CODE == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    mCountryRegion = data.getStringExtra("extra_country_region");
                    mCountryCode = data.getStringExtra("extra_country_code");
                    setBtnEnable(mEditNumber.getText().toString());
                    setCountryCode();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                AppUtils.hideKeyboard(mContext, mEditNumber);
                String s = mEditNumber.getText().toString();
                if (TextUtils.isEmpty(s)) {
                    ToastUtils.showResId(R.string.please_input_mobile_number);
                    return;
                }
                // For example, with arguments number "5551234" and code "1", typing those digits
                // after picking "44" fails here. With no arguments mNumber stays null, so any
                // non-empty entry fails.
                if (!TextUtils.equals(s, mNumber) || !TextUtils.equals(mCountryCode, mCode)) {
                    ToastUtils.showResId(R.string.input_error);
                    return;
                }
                // Disabled before the request so that a second tap cannot send a second bind.
                mBtnOk.setEnabled(false);
                bind(s);
                break;

            case R.id.text_country_code:
                Intent intent = new Intent(mContext, CountrySelectActivity.class);
                startActivityForResultSafe(this, intent, COUNTRY_CODE);
                break;

            case R.id.back_layout:
                ((LoginActivity) mContext).onBackPressed();
                break;
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_oauth, container, false);

        mTextCountryCode = view.findViewById(R.id.text_country_code);
        mEditNumber = view.findViewById(R.id.edit_mobile_number);
        mTextTop = view.findViewById(R.id.text_top);

        view.findViewById(R.id.back_layout).setOnClickListener(this);
        mTextCountryCode.setOnClickListener(this);

        mBtnOk = view.findViewById(R.id.btn_ok);
        mBtnOk.setOnClickListener(this);
        // These defaults apply when there are no arguments. With arguments, missing keys fall back
        // to the same values, and to empty strings for number and code.
        mCountryRegion = "US";
        mCountryCode = "1";
        Bundle bundle = getArguments();
        if (bundle != null) {
            mCountryCode = bundle.getString("arg_country_code", "1");
            mCountryRegion = bundle.getString("arg_country_region", "US");
            mNumber = bundle.getString("number", "");
            mCode = bundle.getString("code", "");
        }

        mTextTop.setText(R.string.bind_mobile_number_again);

        // The watcher gets both the OK button and the field. It must exist before setCountryCode
        // runs, since that method calls it.
        mPhoneNumberTextWatch = new PhoneInputWatcher(mBtnOk, mEditNumber);
        mEditNumber.addTextChangedListener(mPhoneNumberTextWatch);

        setCountryCode();
        return view;
    }

    /**
     * Logs a fixed line and skips a null intent. Otherwise it starts the intent, and the result
     * comes back to this fragment's onActivityResult.
     */
    public static void startActivityForResultSafe(Fragment fragment, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Same pattern without a result: it logs, skips a null intent, and otherwise starts the intent
     * from the given fragment.
     */
    public static void startActivitySafe(Fragment fragment, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        fragment.startActivity(intent);
    }

}
