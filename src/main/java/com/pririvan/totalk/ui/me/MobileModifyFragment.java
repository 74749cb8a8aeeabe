/*
 * Lets the user type a replacement mobile number and request an SMS code for it, then opens the
 * code entry screen. The country starts as the device's local country and can be changed through a
 * country picker; the picker result updates the prefix label, the button state and the input
 * watcher together. SmsUtils is registered while the fragment is resumed and unregistered on
 * pause. Sending disables the button until the SMS call reports success or an error.
 */
package com.pririvan.totalk.ui.me;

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

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.ui.base.BaseFragment;
import com.pririvan.totalk.ui.other.CountrySelectActivity;
import com.pririvan.totalk.ui.sms.SmsCodeActivity;
import com.pririvan.totalk.util.PhoneInputWatcher;
import com.pririvan.totalk.util.SmsUtils;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.vo.CountryCodesVO;
import com.safedk.android.utils.Logger;

public class MobileModifyFragment extends BaseFragment implements View.OnClickListener {
    private EditText mEditMobile;
    private TextView mTextCountryCode;
    private Button mNextBtn;

    /**
     * Both fields start from AppUtils.getLocalCountry in onCreate and are replaced together by the
     * picker result. The code is shown in the label and sent with the number, and the region is
     * used alongside it for validation and sending.
     */
    private String mCountryCode;
    private String mCountryRegion;

    /**
     * Gets the button and the number field, and must be given each country change through
     * setCountry.
     */
    private PhoneInputWatcher mPhoneNumberTextWatch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CountryCodesVO country = AppUtils.getLocalCountry();
        mCountryCode = country.getCode();
        mCountryRegion = country.getRegion();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mobile_modify1, container, false);
        mEditMobile = view.findViewById(R.id.edit_mobile_number);

        mTextCountryCode = view.findViewById(R.id.text_country_code);
        mTextCountryCode.setOnClickListener(this);
        mTextCountryCode.setText(getString(R.string.country_code_format, mCountryCode));

        TextView current = view.findViewById(R.id.text_current_mobile);
        current.setText(AppConfig.getInstance().getLocalMobileNumber());

        mNextBtn = view.findViewById(R.id.btn_ok);
        mNextBtn.setOnClickListener(this);

        // The watcher is attached first and then given the local country. Later picks reach it
        // through onActivityResult.
        mPhoneNumberTextWatch = new PhoneInputWatcher(mNextBtn, mEditMobile);
        mEditMobile.addTextChangedListener(mPhoneNumberTextWatch);
        mPhoneNumberTextWatch.setCountry(mCountryRegion, mCountryCode);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register call in onResume, so SmsUtils stays registered only while the
        // fragment is resumed.
        SmsUtils.unregister();
    }

    @Override
    public void onResume() {
        super.onResume();
        SmsUtils.register();
    }

    private void next() {
        String phone = mEditMobile.getText().toString();
        // Only an empty field is rejected here, with a toast, and no request is made.
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.showResId(R.string.please_input_mobile_number);
            return;
        }
        // Disabled before the request so that repeated taps cannot send twice. Both the success
        // and error callbacks enable it again.
        mNextBtn.setEnabled(false);

        AppUtils.logAccountEvent("sms_code_modify_phone");
        SmsUtils.sendSmsCode(mCountryRegion, mCountryCode, phone, new SmsUtils.SmsCallback() {
            @Override
            public void onSuccess(String sender) {
                dismissProgress();
                mNextBtn.setEnabled(true);
                // Passes the sender from SmsUtils, the current country code, the typed number and
                // this flow's action string to the code entry screen.
                SmsCodeActivity.start(
                    mContext, sender, mCountryCode,
                    phone, "action_ mobile_modify");
            }

            @Override
            public void error(String error) {
                dismissProgress();
                mNextBtn.setEnabled(true);
                ToastUtils.showShort(error);
            }

            @Override
            public void start() {
                showProgress();
            }

        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_country_code: {
                // Uses request code 1, but onActivityResult does not check the code, so any OK
                // result that carries data is treated as a country pick.
                startFragmentActivityForResult(this, new Intent(mContext, CountrySelectActivity.class), 1);
            }
            break;

            case R.id.btn_ok: {
                next();
            }
            break;

            default:
                break;
        }
    }

    /**
     * Turns the button on only when AppUtils accepts the number for the current region and code.
     * It is called after a country pick so that the button matches the new country.
     */
    private void setBtnEnable(String mobile) {
        boolean isValid = AppUtils.isValidPhoneNumber(mCountryRegion, mCountryCode, mobile);
        if (isValid) {
            mNextBtn.setEnabled(true);
        } else {
            mNextBtn.setEnabled(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or a result without data keeps the previous country, label and button
        // state.
        if (resultCode == Activity.RESULT_OK && data != null) {
            String country = data.getStringExtra("extra_country_name");
            mCountryCode = data.getStringExtra("extra_country_code");
            mCountryRegion = data.getStringExtra("extra_country_region");

            AppLogger.debug(">>>> country:" + country + ", code" + ":" + mCountryCode);
            mTextCountryCode.setText(getString(R.string.country_code_format, mCountryCode));
            setBtnEnable(mEditMobile.getText().toString());
            mPhoneNumberTextWatch.setCountry(mCountryRegion, mCountryCode);
        }
    }

    /**
     * Writes a log line and then starts the activity for a result from the given fragment. A null
     * intent is ignored after the log line.
     */
    public static void startFragmentActivityForResult(Fragment fragment, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        fragment.startActivityForResult(intent, requestCode);
    }

}
