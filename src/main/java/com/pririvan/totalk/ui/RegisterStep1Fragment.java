/*
 * First step of the phone flow: picks a country dialing code, takes a phone number and hands both
 * to RegisterStep2Fragment. The isRegister flag from the arguments decides which extras show: the
 * service agreement only when registering, the email code link only when logging in. Tapping the
 * country code opens CountrySelectActivity, and onActivityResult writes the returned code back
 * into countryCode and its label. On OK, submitMobileNumber packs isRegister, the number and the
 * code into the next fragment's arguments and asks the host LoginActivity to add it.
 */
package com.pririvan.totalk.ui;

import com.pririvan.totalk.ui.login.LoginByEmailFragment;
import com.pririvan.totalk.ui.other.CountrySelectActivity;
import com.pririvan.totalk.ui.login.ServiceAgreementActivity;
import com.pririvan.totalk.ui.login.LoginActivity;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pririvan.totalk.R;
import com.pririvan.totalk.util.Logger;
import com.pririvan.totalk.util.ToastUtils;

/**
 * 手机号输入界面
 *
 */
public class RegisterStep1Fragment extends ProgressFragment implements View.OnClickListener {

    private TextView countryCodeText;
    private String countryCode;

    private EditText mobileEdit;

    /**
     * Read once in onCreate; without arguments it stays false, which gives the login variant
     * (email link shown, agreement hidden).
     */
    private boolean isRegister;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        if (b != null) {
            isRegister = b.getBoolean("arg_is_register");
        }
        Logger.debug("mIsRegister:" + isRegister);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 默认区号
        countryCode = "86";

        View rootView = inflater.inflate(R.layout.fragment_register_step1, container, false);

        countryCodeText = rootView.findViewById(R.id.text_country_code);
        mobileEdit = rootView.findViewById(R.id.edit_mobile_number);

        countryCodeText.setOnClickListener(this);
        rootView.findViewById(R.id.btn_ok).setOnClickListener(this);
        rootView.findViewById(R.id.text_service_agreement).setOnClickListener(this);

        // Shows whatever countryCode holds; since onCreateView sets it back to the default "86"
        // each time it runs, a code chosen earlier is replaced when the view is rebuilt.
        refreshCountryCode();

        setupEmailLink(rootView);
        setupAgreementLink(rootView);

        return rootView;
    }

    private void refreshCountryCode() {
        countryCodeText.setText(getString(R.string.country_code_format, countryCode));
    }

    private void setupEmailLink(View rootView) {
        TextView emailText = rootView.findViewById(R.id.text_receive_code_by_email);
        // The email link is offered only in the login flow, and its click listener is attached
        // only when the link is visible.
        if (isRegister) {
            emailText.setVisibility(View.GONE);
        } else {
            emailText.setVisibility(View.VISIBLE);
            emailText.setOnClickListener(this);
        }
    }

    private void setupAgreementLink(View rootView) {
        // 服务协议只有在注册下才显示
        if (isRegister) {
            // The agreement block is visible only when registering; in the login flow it is GONE
            // and takes no space.
            rootView.findViewById(R.id.layout_service_agreement).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.text_service_agreement).setOnClickListener(this);
        } else {
            rootView.findViewById(R.id.layout_service_agreement).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                submitMobileNumber();
                break;

            case R.id.text_country_code:
                Intent intent = new Intent(context, CountrySelectActivity.class);
                // Request code 1 is used, but onActivityResult does not check it, so any OK result
                // carrying data is read as a country choice.
                startActivityForResult(intent, 1);
                break;

            case R.id.text_receive_code_by_email:
                // The cast assumes the host activity is a LoginActivity; any other host throws
                // ClassCastException here.
                LoginActivity activity = ((LoginActivity)context);
                activity.addFragment(new LoginByEmailFragment(), true, true);
                break;

            case R.id.text_service_agreement:
                startActivity(new Intent(context, ServiceAgreementActivity.class));
                break;
        }
    }

    private void submitMobileNumber() {
        final String mobileNumber = mobileEdit.getText().toString();

        // Only emptiness is checked; the number is passed on as typed, with no format or length
        // check.
        if (TextUtils.isEmpty(mobileNumber)) {
            ToastUtils.showResId(R.string.please_input_mobile_number);
            return;
        }

        RegisterStep2Fragment fragment = new RegisterStep2Fragment();

        Bundle b = new Bundle();
        // These three keys are exactly what RegisterStep2Fragment.onCreate reads back.
        b.putBoolean("arg_is_register", isRegister);
        b.putString("arg_mobile_number", mobileNumber);
        b.putString("arg_country_code", countryCode);
        fragment.setArguments(b);

        // The field is cleared before moving on, so returning to this screen shows an empty
        // number.
        mobileEdit.setText("");
        LoginActivity activity = ((LoginActivity)context);
        activity.addFragment(fragment, true, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 从选择国家的界面返回
        if (resultCode == Activity.RESULT_OK && data != null) {
            // Only extra_country_code is kept; the country name is just logged.
            String country = data.getStringExtra("extra_country_name");
            countryCode = data.getStringExtra("extra_country_code");
            Logger.debug(">>>> country:" + country + ", code:" + countryCode);

            refreshCountryCode();
        }
    }

}
