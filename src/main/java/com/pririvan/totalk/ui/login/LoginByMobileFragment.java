/*
 * Signs a user in with a phone number, a country calling code and a password, then opens the main
 * screen. The calling code comes from the fragment arguments in onCreate. It can be replaced by a
 * result from the country picker, and the launch and the result share the request code
 * COUNTRY_CODE. The login button checks both fields, hashes the password and posts the form. The
 * callback shows and hides progress, stores the returned registration and finishes the host
 * activity. A link swaps in LoginByNickFragment with the same arguments.
 */
package com.pririvan.totalk.ui.login;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.ObjectHttpCallback;
import com.pririvan.totalk.ui.base.BaseFragment;
import com.pririvan.totalk.ui.main.MainActivity;
import com.pririvan.totalk.ui.other.CountrySelectActivity;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.vo.RegisterVO;
import com.safedk.android.utils.Logger;

import java.util.TreeMap;

public class LoginByMobileFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Request code used both to launch the country picker and to recognize its answer in
     * onActivityResult, so both places must see this same value.
     */
    private int COUNTRY_CODE = 100;

    private EditText mEditNumber, mEditPwd;
    private TextView mTextCountryCode;

    /**
     * Calling code sent as districtCode and shown in the label. It is set in onCreate before the
     * view exists, and replaced only when the picker returns RESULT_OK with data.
     */
    private String mCountryCode;

    /**
     * Falls back to "1" both when there are no arguments and when the bundle lacks
     * arg_country_code.
     */
    private String getArgumentCountryCode() {
        final Bundle arguments = getArguments();
        if (arguments == null) {
            return "1";
        } else {
            return arguments.getString("arg_country_code", "1");
        }
    }

    /**
     * Runs on a parsed success body. It stores the registration first, starts MainActivity with
     * isReportDevice set, hides the keyboard and then finishes the host. The cast needs mContext
     * to be an Activity.
     */
    private void handleLoginResult(RegisterVO registerVO) {
        AppConfig.getInstance().saveRegisterInfo(registerVO);

        Intent intent = new Intent(mContext, MainActivity.class);
        intent.putExtra("isReportDevice", true);
        startActivitySafe(this, intent);
        AppUtils.hideKeyboard(mContext, mEditNumber);
        ((Activity) mContext).finish();
    }

    /**
     * Checks the number first and the password second, stopping at the first empty one with a
     * toast and sending nothing.
     */
    private void login() {
        AppLog.debug("start login");
        AppUtils.hideKeyboard(mContext, mEditNumber);
        String number = mEditNumber.getText().toString();
        if (TextUtils.isEmpty(number)) {
            ToastUtils.showResId(R.string.please_input_mobile_number);
            return;
        }

        String pwd = mEditPwd.getText().toString();
        if (TextUtils.isEmpty(pwd)) {
            ToastUtils.showResId(R.string.please_input_pwd);
            return;
        }

        // Only the uppercase MD5 from AppUtils.md5Upper goes into the map, not the typed password.
        // The TreeMap keeps the parameters in key order: districtCode, mobileNo, pwd.
        final TreeMap<String, String> map = new TreeMap<>();
        map.put("mobileNo", number);
        map.put("districtCode", mCountryCode);
        map.put("pwd", AppUtils.md5Upper(pwd));

        // onStart shows the progress indicator and onRequestEnd hides it. A failure only toasts
        // the server message, so the fields stay as typed for another try.
        ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getLoginByMobileNoUrl())
                .setParams(map)
                .enqueue(new ObjectHttpCallback<RegisterVO>(RegisterVO.class) {

                    @Override
                    public void onBodyParsed(RegisterVO body) {
                        handleLoginResult(body);
                    }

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
                });
    }

    private void setCountryCode() {
        mTextCountryCode.setText(getString(R.string.country_code_format, mCountryCode));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores results for other request codes, cancelled picks and missing data, so the
        // previous calling code stays in place.
        if (COUNTRY_CODE == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    String countryName = data.getStringExtra("extra_country_name");
                    mCountryCode = data.getStringExtra("extra_country_code");
                    AppLog.debug(">>>> country:" + countryName + ", code:" + mCountryCode);

                    setCountryCode();
                }
            }
        }
    }

    /**
     * Checked shows the password as plain text, and unchecked masks it again.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            mEditPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            mEditPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());

        }
        // Moves the cursor back to the end, since swapping the transformation method can reset the
        // selection.
        mEditPwd.setSelection(mEditPwd.getText().toString().length());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_login_by_account:
                Fragment fragment = new LoginByNickFragment();
                // Hands over the same arguments bundle, so the nickname screen receives the same
                // arg_country_code.
                fragment.setArguments(getArguments());
                ((LoginActivity) mContext).addFragment(fragment, true, true);
                break;

            case R.id.btn_login:
                login();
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
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs once per fragment instance, while onCreateView can run again when the view
        // is rebuilt, so a code chosen in the picker survives view recreation.
        mCountryCode = getArgumentCountryCode();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login_by_mobile, container, false);

        mEditNumber = rootView.findViewById(R.id.edit_mobile_number);
        mEditPwd = rootView.findViewById(R.id.edit_password);

        mTextCountryCode = rootView.findViewById(R.id.text_country_code);
        // Keeps the calling-code label left to right even when the layout is right to left.
        mTextCountryCode.setTextDirection(View.TEXT_DIRECTION_LTR);
        mTextCountryCode.setOnClickListener(this);

        CheckBox checkBox = rootView.findViewById(R.id.check_pwd_control);
        checkBox.setOnCheckedChangeListener(this);

        rootView.findViewById(R.id.btn_login).setOnClickListener(this);
        rootView.findViewById(R.id.text_login_by_account).setOnClickListener(this);
        rootView.findViewById(R.id.back_layout).setOnClickListener(this);
        TextView textView = rootView.findViewById(R.id.bottom_service_tv);
        AppUtils.setHtmlText(mContext, textView, getString(R.string.login_of_service));
        // Fills the label from mCountryCode only after mTextCountryCode is bound; any earlier call
        // would dereference a null view.
        setCountryCode();

        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides any progress still showing if the fragment stops while a request is in flight;
        // onRequestEnd may dismiss it again later.
        dismissProgress();
    }

    /**
     * Writes a fixed log line and does nothing on a null intent. Otherwise it starts the activity,
     * and the result comes back to this fragment's onActivityResult.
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
