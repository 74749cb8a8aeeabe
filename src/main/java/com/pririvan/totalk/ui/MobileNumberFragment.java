/*
 * Collects a new mobile number and a country code and posts them to the SMS-code-send endpoint. On
 * success it moves the hosting MobileModifyActivity to a VerifyCodeFragment, passing both values
 * as arguments. The country code starts as "86" and is replaced when CountrySelectActivity returns
 * a result. Both the label and the request read the same countryCode field, so what is shown
 * matches what is sent. The number currently stored in AppConfig is shown for reference.
 */
package com.pririvan.totalk.ui;

import com.pririvan.totalk.ui.me.MobileModifyActivity;
import com.pririvan.totalk.ui.other.CountrySelectActivity;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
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
import com.pririvan.totalk.network.StringCallback;
import com.pririvan.totalk.util.Logger;
import com.pririvan.totalk.util.ToastUtils;

import java.util.TreeMap;

public class MobileNumberFragment extends ProgressFragment implements View.OnClickListener {

    private EditText mobileNumberEdit;
    private TextView countryCodeView;
    private String countryCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so the value exists before onCreateView formats the label;
        // onActivityResult may overwrite it later.
        countryCode = "86";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_mobile_modify1, container, false);
        mobileNumberEdit = root.findViewById(R.id.edit_mobile_number);
        countryCodeView = root.findViewById(R.id.text_country_code);
        countryCodeView.setOnClickListener(this);
        // Fills the country_code_format string with the current code. onActivityResult repeats
        // this after each country change.
        countryCodeView.setText(getString(R.string.country_code_format, countryCode));
        ((TextView)root.findViewById(R.id.text_current_mobile)).setText(AppConfig.getInstance().getLocalMobileNumber());
        root.findViewById(R.id.btn_ok).setOnClickListener(this);
        return root;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_ok:
                submitMobileNumber();
                break;
            case R.id.text_country_code:
                // Request code 1 is not checked on return; onActivityResult reacts to any OK
                // result that carries data.
                startActivityForResult(new Intent(context, CountrySelectActivity.class), 1);
                break;
        }
    }

    private void submitMobileNumber() {
        final String mobileNumber = mobileNumberEdit.getText().toString();
        // Only an empty field is rejected here; no format or length check is made before sending.
        if (TextUtils.isEmpty(mobileNumber)) {
            ToastUtils.showResId(R.string.please_input_mobile_number);
            return;
        }
        // 提交
        TreeMap<String, String> params = new TreeMap<>();
        // These key names match those VerifyCodeFragment uses when it asks for a resend, so both
        // calls hit the same endpoint the same way.
        params.put("mobileNo", mobileNumber);
        params.put("districtCode", countryCode);
        Api.getPostBuilder().setUrl(ApiUrls.getAccountSmsCodeSendUrl())
                .setParams(params)
                .execute(new StringCallback(context) {
                    @Override
                    public void onStart() {
                        showRequesting();
                    }

                    @Override
                    public void onFinish() {
                        hideProgress();
                    }

                    @Override
                    public void onError(ApiException e) {
                        ToastUtils.showShort(e.getMessage());
                    }

                    @Override
                    public void onSuccess(String response) {
                        // Reached only after the server accepts the send request. The cast that
                        // follows requires the host activity to be a MobileModifyActivity.
                        Fragment fragment = new VerifyCodeFragment();
                        Bundle args = new Bundle();
                        // These keys must match the ones VerifyCodeFragment.onCreate reads, or it
                        // gets null number and code.
                        args.putString("arg_mobile_number", mobileNumber);
                        args.putString("arg_country_code", countryCode);
                        fragment.setArguments(args);
                        ((MobileModifyActivity) context).showFragment(fragment, true, true);
                    }
                });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or a missing result Intent leaves the previous code and label
        // unchanged.
        if (resultCode == Activity.RESULT_OK && data != null) {
            String country = data.getStringExtra("extra_country_name");
            countryCode = data.getStringExtra("extra_country_code");
            Logger.debug(">>>> country:" + country + ", code:" + countryCode);
            countryCodeView.setText(getString(R.string.country_code_format, countryCode));
        }
    }
}
