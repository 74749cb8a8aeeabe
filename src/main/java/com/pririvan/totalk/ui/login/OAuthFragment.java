/*
 * Collects a mobile number and a country for login and routes it down one of two paths. Country
 * code 86 asks SmsUtils for an SMS code and then opens SmsCodeActivity. Any other code hands the
 * number to OAuth2Fragment. The country starts from the fragment arguments, defaulting to
 * "1"/"US", and is replaced by the CountrySelectActivity result. mCountryRegion and mCountryCode
 * are shared by the input watcher, number validation and both routes. SmsUtils is registered in
 * onResume and unregistered in onPause, so sending only happens while the fragment is resumed.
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
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pririvan.totalk.R;
import com.pririvan.totalk.ui.base.BaseFragment;
import com.pririvan.totalk.ui.other.CountrySelectActivity;
import com.pririvan.totalk.ui.sms.SmsCodeActivity;
import com.pririvan.totalk.util.PhoneInputWatcher;
import com.pririvan.totalk.util.SmsUtils;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.util.AppUtils;

public class OAuthFragment extends BaseFragment implements View.OnClickListener {
    private TextView mTextCountryCode;
    private EditText mEditNumber;
    private Button mBtnOk;

    /**
     * Request code passed to startActivityForResult for the country picker and matched again in
     * onActivityResult.
     */
    private int COUNTRY_CODE = 100;

    private String mCountryRegion;
    private String mCountryCode;
    /**
     * Created in onViewCreated, so setCountryCode may only run after the view exists.
     */
    private PhoneInputWatcher mPhoneNumberTextWatch;

    public OAuthFragment() {
    }

    private void next(final String number) {
        // The button was disabled by onClick before this call, and both onSuccess and error enable
        // it again. start only shows progress.
        SmsUtils.sendSmsCode(mCountryRegion, mCountryCode, number,
                new SmsUtils.SmsCallback() {
                    @Override
                    public void onSuccess(String iddCode) {
                        dismissProgress();
                        mBtnOk.setEnabled(true);
                        // The keys below are written into this fragment's own argument bundle,
                        // which is then handed whole to SmsCodeActivity.startAuth. Any keys the
                        // fragment was created with travel along.
                        Bundle args = getArguments();
                        if (args == null) {
                            // Without arguments there is nothing to forward, so the user is sent
                            // back out of the login screen.
                            ToastUtils.showShort("failed");
                            ((LoginActivity) mContext).onBackPressed();
                        } else {
                            args.putBoolean("is_sms_type_key",
                                    TextUtils.equals(iddCode, "91027"));
                            args.putString("sms_country_code_key", mCountryCode);
                            args.putString("sms_number_key", number);
                            SmsCodeActivity.startAuth(mContext, args);
                        }
                    }

                    @Override
                    public void error(String reason) {
                        dismissProgress();
                        mBtnOk.setEnabled(true);
                        ToastUtils.showShort(reason);
                    }

                    @Override
                    public void start() {
                        showProgress();
                    }
                });
    }

    /**
     * Writing the number back through setText fires the attached PhoneInputWatcher. The cursor is
     * then moved to the end, e.g. "5551234" puts the selection at 7. The button state comes from
     * AppUtils.isValidPhoneNumber for the current region and code.
     */
    private void setBtnEnable(String number) {
        mEditNumber.setText(number);
        mEditNumber.setSelection(number.length());
        boolean isValidPhoneNumber = AppUtils.isValidPhoneNumber(mCountryRegion, mCountryCode, number);
        if (isValidPhoneNumber) {
            mBtnOk.setEnabled(true);
        } else {
            mBtnOk.setEnabled(false);
        }
    }

    private void setCountryCode() {
        // Keeps the watcher's formatting in step with the selected country before the code label
        // is refreshed.
        mPhoneNumberTextWatch.setCountry(mCountryRegion,mCountryCode);

        mTextCountryCode.setText(getString(R.string.country_code_format, mCountryCode));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, cancelled picks and empty data are ignored, leaving the
        // previous country in place.
        if (COUNTRY_CODE == requestCode
                && resultCode == Activity.RESULT_OK && data != null) {
            mCountryRegion = data.getStringExtra("extra_country_region");
            mCountryCode = data.getStringExtra("extra_country_code");
            // Re-validates the number already typed against the newly chosen country.
            setBtnEnable(mEditNumber.getText().toString());
            setCountryCode();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.back_layout:
                ((LoginActivity) mContext).onBackPressed();
                break;
            case R.id.text_country_code:
                Intent intent = new Intent(mContext, CountrySelectActivity.class);
                startActivityForResult(intent, COUNTRY_CODE);
                break;
            case R.id.btn_ok:
                AppUtils.hideKeyboard(mContext, mEditNumber);
                String number = mEditNumber.getText().toString();
                // An empty number stops here with the button still enabled.
                if (TextUtils.isEmpty(number)) {
                    ToastUtils.showResId(R.string.please_input_mobile_number);
                    return;
                }
                mBtnOk.setEnabled(false);
                // Country code 86 goes through SMS verification; others continue in OAuth2Fragment
                if (TextUtils.equals(mCountryCode,"86")) {
                    next(number);
                } else {
                    Fragment fragment = new OAuth2Fragment();
                    // When arguments exist, the same Bundle instance becomes OAuth2Fragment's
                    // arguments, now with "number" and "code" added.
                    Bundle bdl = getArguments();
                    if(bdl==null){
                        bdl = new Bundle();
                    }
                    bdl.putString("number", number);
                    bdl.putString("code", mCountryCode);
                    fragment.setArguments(bdl);
                    ((LoginActivity) mContext).addFragment(fragment, true,true);
                }
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Runs before onViewCreated, so the country is known by the time setCountryCode fills
            // the label.
            mCountryCode = getArguments().getString("arg_country_code", "1");
            mCountryRegion = getArguments().getString("arg_country_region", "US");
        } else {
            mCountryCode = "1";
            mCountryRegion = "US";
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_oauth, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        SmsUtils.unregister();
    }

    @Override
    public void onResume() {
        super.onResume();
        SmsUtils.register();
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTextCountryCode = view.findViewById(R.id.text_country_code);
        mEditNumber = view.findViewById(R.id.edit_mobile_number);
        view.findViewById(R.id.back_layout).setOnClickListener(this);
        mTextCountryCode.setOnClickListener(this);
        mBtnOk = view.findViewById(R.id.btn_ok);
        mBtnOk.setOnClickListener(this);

        // The watcher receives the button as well as the field, so it can change the button while
        // the user types.
        mPhoneNumberTextWatch = new PhoneInputWatcher(mBtnOk, mEditNumber);
        mEditNumber.addTextChangedListener(mPhoneNumberTextWatch);

        setCountryCode();
    }


}
