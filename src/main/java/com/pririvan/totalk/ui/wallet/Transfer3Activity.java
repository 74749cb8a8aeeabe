/*
 * Confirms a wallet transfer whose address, fee data, amount and optional chat userId arrive as
 * Intent extras from startTransfer3Activity. onCreate shows these values, highlighting parts of
 * the address, and stores the fee type in mTransferFeeType for later use. Pressing OK with a
 * non-empty password disables the button and calls transfer(). transfer() posts the account,
 * address, fee type, amount and hashed password to the wallet transfer endpoint. On success it
 * opens ResultActivity with the returned flowId and, when a userId was given, first sends that
 * user a chat message about the transfer.
 */
package com.pririvan.totalk.ui.wallet;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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

import androidx.appcompat.app.ActionBar;

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.ChatManager;
import com.pririvan.totalk.chat.common.livedatas.LiveDataBus;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.PostRequest;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.vo.TransferFeeVO;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.EaseIM;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.model.EaseEvent;

import java.util.TreeMap;

import org.json.JSONObject;

/**
 * 确认转账
 */

public class Transfer3Activity extends BaseActivity implements View.OnClickListener {

    /**
     * Disabled in onClick before a request starts and re-enabled in onRequestEnd, so a second tap
     * cannot start a second transfer while one is pending.
     */
    private Button mNext;
    private EditText mPasswordEt;
    private TextView mAddressTv;
    private TextView mAmountTv;
    private TextView mChargeTv;
    /**
     * Set in onCreate from the fee data and read in transfer(); it stays null when no "data" extra
     * was passed and is then sent as null.
     */
    private String mTransferFeeType;

    private void initView() {
        mNext = findViewById(R.id.btn_ok);
        mPasswordEt = findViewById(R.id.transfer_password);
        mAddressTv = findViewById(R.id.transfer_address);
        mAmountTv = findViewById(R.id.transfer_amount);
        mChargeTv = findViewById(R.id.transfer_charge);
        findViewById(R.id.forget_pwd_tv).setOnClickListener(this);
        mNext.setOnClickListener(this);
        mPasswordEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The password counts as complete at exactly six characters, so the keyboard is
                // hidden then; any other length leaves it open.
                if (s.length() == 6) {
                    AppUtils.hideKeyboard(Transfer3Activity.this, mPasswordEt);
                }
            }
        });
    }

    /**
     * The extra keys must match the ones onCreate and transfer() read. userId is put only when
     * non-empty, so otherwise getStringExtra returns null and onSuccess skips the chat message.
     */
    public static void startTransfer3Activity(Context context, String address, TransferFeeVO data, String amount, String userId) {
        Intent intent = new Intent(context, Transfer3Activity.class);
        intent.putExtra("address", address);
        intent.putExtra("data", data);
        intent.putExtra("amount", amount);
        if (!TextUtils.isEmpty(userId)) {
            intent.putExtra("userId", userId);
        }
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                // An empty password only shows a prompt and returns, so the button stays enabled
                // and no request is sent.
                if (TextUtils.isEmpty(mPasswordEt.getText()) || TextUtils.equals("", mPasswordEt.getText())) {
                    ToastUtils.showResId(R.string.please_input_pwd);
                    return;
                }
                // Disabling before the call keeps the button off until the request callback
                // re-enables it.
                mNext.setEnabled(false);
                transfer();
                break;
            case R.id.forget_pwd_tv:
                startActivity(new Intent(this, ForgetPayPwsActivity.class));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_transfer3);
        initView();
        // The cast requires the "data" extra to be a serialized TransferFeeVO. When it is absent,
        // data is null and the charge line stays unset.
        TransferFeeVO data = (TransferFeeVO) getIntent().getSerializableExtra("data");
        try {
            // Highlights the first four address characters after an optional "0x" and the last
            // four. For example, "0x1a2b...9f8e" highlights "1a2b" and "9f8e". An address too
            // short for these ranges makes setSpan throw, and the catch then shows the plain
            // address.
            SpannableStringBuilder spanBuilder = new SpannableStringBuilder(getIntent().getStringExtra("address"));
            if (spanBuilder.toString().startsWith("0x")) {
                setSpannableStringBuilder(spanBuilder, 2, 6);
            } else {
                setSpannableStringBuilder(spanBuilder, 0, 4);
            }
            setSpannableStringBuilder(spanBuilder, spanBuilder.length() - 4, spanBuilder.length());
            mAddressTv.setText(spanBuilder);
        } catch (Exception e) {
            mAddressTv.setText(getIntent().getStringExtra("address"));
            AppLog.debug("Exception  mAddressTv == " + e.getMessage());
        }
        // The amount string is shown as passed in, with the "DCT" unit appended and no formatting.
        mAmountTv.setText(getIntent().getStringExtra("amount") + "DCT");
        if (data != null) {
            mChargeTv.setText(data.getValue() + "DCT");
            mTransferFeeType = data.getType();
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Applies bold, a fixed colour and a 14dp size to the range [start, end). setSpan throws for a
     * range outside the text, and onCreate's try/catch relies on that.
     */
    public void setSpannableStringBuilder(SpannableStringBuilder builder, int start, int end) {
        builder.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#19b4f5")), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        builder.setSpan(new AbsoluteSizeSpan(14, true), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    }

    public void transfer() {
        // The TreeMap keeps the parameters ordered by key before they are handed to
        // setSecurityParams.
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("remoteAddress", getIntent().getStringExtra("address"));
        params.put("transferFeeType", mTransferFeeType);
        params.put("dct", getIntent().getStringExtra("amount"));
        // The typed password is never sent as typed: tradePwd carries the upper-case MD5 hex of
        // it.
        String s = AppUtils.md5Upper(mPasswordEt.getText().toString());
        params.put("tradePwd", s);

        PostRequest request = ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getWalletTransferUrl()).setSecurityParams(params);
        request.enqueue(new ResultCallback() {
            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onRequestEnd() {
                // Re-enables the button that onClick disabled, so another attempt is possible
                // after the request ends.
                dismissProgress();
                mNext.setEnabled(true);
            }

            @Override
            public void onFailure2(ApiResultException e) {
                ToastUtils.showShort(e.getMessage());
            }

            @Override
            public void onSuccess(String responseBody) {
                Intent intent = new Intent(Transfer3Activity.this, ResultActivity.class);
                try {
                    // If the body is not JSON or lacks "flowId", the error is only logged, and
                    // ResultActivity starts without the "data" extra.
                    intent.putExtra("data", new JSONObject(responseBody).getString("flowId"));
                } catch (Exception e) {
                    AppLog.debug("transfer Exception == " + e.getMessage());
                }
                String userId = getIntent().getStringExtra("userId");
                AppLog.debug("transfer3 userId: " + userId);
                // The chat notice is sent only for transfers started with a userId. Its text is
                // built from the recipient's nickname and the amount. It also carries
                // em_transfer_type=true and em_transfer_content=amount as attributes.
                if (!TextUtils.isEmpty(userId)) {
                    EMMessage msg = EMMessage.createSendMessage(EMMessage.Type.TXT);
                    EaseUser user = ChatManager.getInstance().getUser(userId);
                    EMTextMessageBody body = new EMTextMessageBody(String.format(getString(R.string.transfer_dct_msg), user.getNickname(), getIntent().getStringExtra("amount")));
                    msg.setAttribute("em_transfer_type", true);
                    msg.setAttribute("em_transfer_content", getIntent().getStringExtra("amount"));
                    msg.setBody(body);
                    msg.setTo(userId);
                    EaseIM.getInstance().sendMessage(msg);
                    // After sending, a "message_receive" event is posted on the "message_change"
                    // channel so observers of that channel can react to the new message.
                    EaseEvent event = EaseEvent.create("message_receive", EaseEvent.TYPE.MESSAGE);
                    LiveDataBus.getInstance()
                            .with("message_change")
                            .postValue(event);
                }
                // ResultActivity is opened after the optional chat message; this activity is not
                // finished here.
                startActivity(intent);
            }
        });
    }
}
