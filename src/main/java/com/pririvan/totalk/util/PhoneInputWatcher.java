/*
 * Watches a phone-number field and strips any leading zeros the user types. It enables the confirm
 * button only while the remaining text passes AppUtils.isValidPhoneNumber for the region and code
 * set through setCountry. Both country values are null until setCountry is called.
 */
package com.pririvan.totalk.util;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

/*
 * 去掉号码开头的 0，并根据号码是否有效启用确认按钮
 */
public class PhoneInputWatcher implements TextWatcher {

    private Button sureButton;
    private EditText phoneEditText;

    private String countryRegion;
    private String countryCode;

    public PhoneInputWatcher(Button sureButton, EditText phoneEditText) {
        this.sureButton = sureButton;
        this.phoneEditText = phoneEditText;
    }

    public void setCountry(String COUNTRY_REGION, String COUNTRY_CODE) {
        this.countryCode = COUNTRY_CODE;
        this.countryRegion = COUNTRY_REGION;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // With either view missing, the watcher does nothing and the button state is left
        // unchanged.
        if (sureButton == null || phoneEditText == null) {
            return;
        }

        String str = s.toString();
        if (TextUtils.isEmpty(str)) {
            sureButton.setEnabled(false);
            return;
        }

        if (str.startsWith("0")) {
            // Rewriting the text fires afterTextChanged again, and that nested pass finds no
            // leading zero and only validates. For example, "0012" becomes "12", and the outer
            // pass then validates "12" too. setSelection keeps the cursor at the end after
            // setText.
            String phoneStr = s.toString().replaceFirst("^0*", "");
            phoneEditText.setText(phoneStr);
            phoneEditText.setSelection(phoneStr.length());
            str = phoneStr;
        }

        if (AppUtils.isValidPhoneNumber(countryRegion, countryCode, str)) {
            sureButton.setEnabled(true);
        } else {
            sureButton.setEnabled(false);
        }
    }
}
