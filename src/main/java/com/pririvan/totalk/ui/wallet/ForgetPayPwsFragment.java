/*
 * Collects a phone number for resetting the payment password and requests an SMS code for it. The
 * country code and region start from the device's local country in onCreate, are shown and handed
 * to the input watcher in onCreateView, and are replaced when the country picker returns a result.
 * The OK button sends the code and on success opens SmsCodeActivity with the channel from SmsUtils
 * and the "action_forget_pay" action. SmsUtils is registered only while the fragment is resumed.
 */
package com.pririvan.totalk.ui.wallet;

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

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.ui.base.BaseFragment;
import com.pririvan.totalk.ui.other.CountrySelectActivity;
import com.pririvan.totalk.ui.sms.SmsCodeActivity;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.PhoneInputWatcher;
import com.pririvan.totalk.util.SmsUtils;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.vo.CountryCodesVO;

public class ForgetPayPwsFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Code and region form a pair: they are always set together and passed together to the
     * watcher, the validity check and the SMS request.
     */
    private String mCountryCode;
    private String mCountryRegion;
    private EditText mEditMobile;
    private TextView mTextCountryCode;
    private PhoneInputWatcher mPhoneNumberTextWatch;
    private Button mBtnOk;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick that carries data changes the country; the button state is then
        // recomputed for the current number under the new country.
        if (resultCode == Activity.RESULT_OK && data != null) {
            data.getStringExtra("extra_country_name");
            mCountryCode = data.getStringExtra("extra_country_code");
            mCountryRegion = data.getStringExtra("extra_country_region");
            AppLog.debug(">>>> mCountryRegion:" + mCountryRegion + ", code:" + mCountryCode);
            mTextCountryCode.setText(getString(R.string.country_code_format, mCountryCode));
            setBtnEnable(mEditMobile.getText().toString());
            //修改国家码后，更新文本监听器
            mPhoneNumberTextWatch.setCountry(mCountryRegion, mCountryCode);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_country_code:
                Intent intent = new Intent(mContext, CountrySelectActivity.class);
                // Request code 1 launches the country picker, whose result comes back through
                // onActivityResult.
                startActivityForResult(intent, 1);
                break;
            case R.id.btn_ok:
                next();
                break;
        }
    }


    /**
     * 下一页，提交手机号
     */
    private void next() {
        // The event is logged before any check, so empty submissions are counted as well.
        AppUtils.logAccountEvent("sms_code_modify_pay_pwd");
        String mobile = mEditMobile.getText().toString();
        if (TextUtils.isEmpty(mobile)) {
            ToastUtils.showResId(R.string.please_input_mobile_number);
            return;
        }
        // The button stays disabled until the SMS callback answers; both onSuccess and error
        // enable it again and close the progress.
        mBtnOk.setEnabled(false);
        SmsUtils.sendSmsCode(mCountryRegion, mCountryCode, mobile, new SmsUtils.SmsCallback() {
            @Override
            public void start() {
                showProgress();
            }

            @Override
            public void onSuccess(String channel) {
                dismissProgress();
                mBtnOk.setEnabled(true);
                //显示输入验证码的界面
                SmsCodeActivity.start(mContext, channel, mCountryCode, mobile, "action_forget_pay");
            }

            @Override
            public void error(String msg) {
                dismissProgress();
                mBtnOk.setEnabled(true);
                ToastUtils.showShort(msg);
            }
        });
    }

    /**
     * Enabled only when AppUtils accepts the number for the current region and code.
     */
    private void setBtnEnable(String mobileNumber) {
        if (AppUtils.isValidPhoneNumber(mCountryRegion, mCountryCode, mobileNumber)) {
            mBtnOk.setEnabled(true);
        } else {
            mBtnOk.setEnabled(false);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forget_pws1, container, false);

        mEditMobile = view.findViewById(R.id.edit_mobile_number);
        mTextCountryCode = view.findViewById(R.id.text_country_code);
        mTextCountryCode.setOnClickListener(this);

        // onCreate runs before onCreateView, so the local country is already set here.
        mTextCountryCode.setText(getString(R.string.country_code_format, mCountryCode));
        //显示当前手机帐号
        TextView textCurrentMobile = view.findViewById(R.id.text_current_mobile);
        textCurrentMobile.setText(String.format(getString(R.string.register_number),
                AppConfig.getInstance().getLocalMobileNumber()));

        mBtnOk = view.findViewById(R.id.btn_ok);
        mBtnOk.setOnClickListener(this);

        // The watcher receives the current country right after it is attached, so input typed
        // before any country pick is checked against the local one.
        mPhoneNumberTextWatch = new PhoneInputWatcher(mBtnOk, mEditMobile);
        mEditMobile.addTextChangedListener(mPhoneNumberTextWatch);

        //设置mPhoneNumberTextWatch的当前国家码
        mPhoneNumberTextWatch.setCountry(mCountryRegion, mCountryCode);
        return view;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //获取本地国家码
        CountryCodesVO co = AppUtils.getLocalCountry();
        mCountryCode = co.getCode();
        mCountryRegion = co.getRegion();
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
}
