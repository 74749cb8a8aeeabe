/*
 * Confirmation step of a transfer. It shows the address, amount and fee received in extras, takes
 * the trade password and posts the transfer. On success it opens TransferResultActivity with the
 * returned flowId. feeType is set in onCreate from the fee extra and sent by submitTransfer; it
 * stays null when no fee was passed.
 */
package com.pririvan.totalk.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.network.Api;
import com.pririvan.totalk.network.ApiException;
import com.pririvan.totalk.network.PostBuilder;
import com.pririvan.totalk.network.StringCallback;
import com.pririvan.totalk.util.CommonUtils;
import com.pririvan.totalk.util.Logger;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.vo.TransferFeeVo;

import java.util.TreeMap;

import org.json.JSONObject;

public class Transfer3Activity extends BaseActivity implements View.OnClickListener {
    private EditText passwordInput;
    private TextView addressView;
    private TextView amountView;
    private TextView feeView;
    /**
     * Stays null when no fee object arrived, and is then sent as is in the transferFeeType
     * parameter.
     */
    private String feeType;

    /**
     * Extras used by onCreate and submitTransfer: "address", "data" (the fee object, read back
     * with getSerializableExtra, may be null) and "amount".
     */
    public static void start(Context context, String address, TransferFeeVo fee, String amount) {
        Intent intent = new Intent(context, Transfer3Activity.class);
        intent.putExtra("address", address);
        intent.putExtra("data", fee);
        intent.putExtra("amount", amount);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

        }
        setContentView(R.layout.activity_transfer3);
        bindViews();

        TransferFeeVo fee = (TransferFeeVo) getIntent().getSerializableExtra("data");
        try {
            // Highlights the first four characters after an optional "0x" prefix, plus the last
            // four. For example, "0xabcdef…1234" highlights "abcd" and "1234". If the address is
            // too short for these ranges, setSpan throws and the catch shows plain text.
            SpannableStringBuilder spannableString = new SpannableStringBuilder(getIntent().getStringExtra("address"));
            if (spannableString.toString().startsWith("0x")){
                applyStyle(spannableString,2,6);
            } else {
                applyStyle(spannableString,0,4);
            }

            applyStyle(spannableString,spannableString.length()-4,spannableString.length());
            addressView.setText(spannableString);

        } catch (Exception e) {
            addressView.setText(getIntent().getStringExtra("address"));
            Logger.debug("Exception  mAddressTv == "+ e.getMessage());
        }
        // The unit is appended with no space between it and the number.
        amountView.setText(getIntent().getStringExtra("amount") + "DCT");
        if (fee != null){
            feeView.setText(fee.getValue() + "DCT");
            feeType = fee.getType();
        }
    }

    /**
     * Bold, colour #19b4f5, and a size of 14 in density-independent units, applied over [start,
     * end).
     */
    public void applyStyle(SpannableStringBuilder spannableString, int start, int end){
        spannableString.setSpan(new StyleSpan(Typeface.BOLD),start,end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#19b4f5")),start,end,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(14,true),start,end,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
    }

    private void bindViews() {
        Button nextBtn = findViewById(R.id.btn_ok);
        passwordInput = findViewById(R.id.transfer_password);
        addressView = findViewById(R.id.transfer_address);
        amountView = findViewById(R.id.transfer_amount);
        feeView = findViewById(R.id.transfer_charge);

        findViewById(R.id.forget_pwd_tv).setOnClickListener(this);
        nextBtn.setOnClickListener(this);
        // When the password reaches 6 characters the keyboard is hidden; this does not limit the
        // length.
        passwordInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                if (s.length() == 6) {
                    CommonUtils.hideKeyboard(Transfer3Activity.this, passwordInput);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                if (TextUtils.isEmpty(passwordInput.getText()) || TextUtils.equals("", passwordInput.getText())) {
                    ToastUtils.showToast(R.string.please_input_pwd);
                    return;
                }


                submitTransfer();
                break;
            // Opens the screen for resetting the payment password.
            case R.id.forget_pwd_tv:
                Intent intent = new Intent(this, SendResetPayPwdEmailActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * TreeMap keeps the parameters sorted by key before they are passed with the activity to
     * addParams. The password goes through CommonUtils.encryptPassword before sending.
     */
    public void submitTransfer() {

        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId(this));
        params.put("remoteAddress", getIntent().getStringExtra("address"));
        params.put("transferFeeType", feeType);
        // The amount as normalised by formatAmount on the previous screen.
        params.put("dct", getIntent().getStringExtra("amount"));
        params.put("tradePwd", CommonUtils.encryptPassword(passwordInput.getText().toString()));

        ((PostBuilder) Api.getPostBuilder().url(ApiUrls.getTransferUrl(this)))
                .addParams(this, params).execute(new StringCallback(this) {
            @Override
            public void onSuccess(String response) {

                // The intent is built before parsing, so the result page opens even when "flowId"
                // is missing. In that case "data" is unset and the serial number text comes out
                // empty.
                Intent intent = new Intent(Transfer3Activity.this, TransferResultActivity.class);

                try {
                    JSONObject object = new JSONObject(response);

                    //转账成功，跳转到结果页面
                    intent.putExtra("data", object.getString("flowId"));
                } catch (Exception e) {
                    Logger.debug("transfer Exception == " + e.getMessage());
                }

                startActivity(intent);
            }

            @Override
            public void onError(ApiException ex) {
                ToastUtils.showToast(ex.getMessage());
            }


            @Override
            public void onStart() {
                // Loading is shown when the request starts and hidden in onFinish.
                Transfer3Activity.this.showLoading();
            }

            @Override
            public void onFinish() {
                Transfer3Activity.this.hideLoading();
            }
        });

    }
}
