/*
 * Shows the details of one top-up record, taken from the serializable "data" extra, and closes the
 * screen at once if that extra is missing. It fills read-only fields with the recipient, number,
 * provider, serial, date and amounts, and maps the status text to one of three labels. Copy
 * buttons put the serial and, if there is one, the PIN on the clipboard. The PIN row stays hidden
 * unless the record has a non-empty PIN.
 */
package com.pririvan.totalk.ui.wallet;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pririvan.totalk.R;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.view.ResizingTextEditText;
import com.pririvan.totalk.vo.TopUpHistoryVO;

public class TopUpDetailActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_up_detail);
        initView();
    }

    private void initView() {
        // Without a record there is nothing to show, so the screen closes before any view is used.
        TopUpHistoryVO topUpHistoryVO = (TopUpHistoryVO) getIntent().getSerializableExtra("data");
        if (topUpHistoryVO == null) {
            finish();
            return;
        }

        ResizingTextEditText recordMobileTv = findViewById(R.id.record_mobile_tv);

        // This text field is made read-only: no cursor, no focus, and no suggestions.
        recordMobileTv.setCursorVisible(false);
        recordMobileTv.setFocusable(false);
        recordMobileTv.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        TextView topUpStateTv = findViewById(R.id.top_up_state_tv);
        TextView topUpSerialNum = findViewById(R.id.top_up_serial);
        TextView topUpDate = findViewById(R.id.top_up_date);
        TextView recordDurationTv = findViewById(R.id.record_duration_tv);
        TextView topUpProviderTv = findViewById(R.id.top_up_provider);
        TextView payDctAmountTv = findViewById(R.id.top_up_pay_dct_amount);
        TextView deductPtTitleTv = findViewById(R.id.top_up_deduct_pt_title);
        TextView deductPtAmountTv = findViewById(R.id.top_up_deduct_pt_amount);
        TextView serviceChargeAmountTv = findViewById(R.id.top_up_service_charge_amount);
        // Shows the amount received followed by its currency.
        recordMobileTv.setText(topUpHistoryVO.getReceive() + " " + topUpHistoryVO.getCurrency());
        String state;
        // Only "Complete" and "Failed" get their own labels; every other status, including ones
        // not listed, shows as processing.
        switch (topUpHistoryVO.getStatus()) {
            case "Complete":
                state = getString(R.string.top_up_Complete);
                break;
            case "Failed":
                state = getString(R.string.top_up_Failed);
                break;
            case "Submitted":
            case "Processing":
            case "Init":
            case "Timeout":
                state = getString(R.string.top_up_Processing);
                break;
            default:
                state = getString(R.string.top_up_Processing);
                break;
        }

        topUpStateTv.setText(state);

        topUpSerialNum.setText(topUpHistoryVO.getFlowId());
        topUpDate.setText(topUpHistoryVO.getCreatedTime());
        // Adds a "+" in front of the global mobile number.
        recordDurationTv.setText("+" + topUpHistoryVO.getGlobalMobileNo());

        topUpProviderTv.setText(topUpHistoryVO.getProviderName());
        // The paid amount and the service charge are shown in DCT, and the deducted amount in PT.
        payDctAmountTv.setText(topUpHistoryVO.getDct() + " DCT");
        deductPtAmountTv.setText(topUpHistoryVO.getPt() + " PT");
        serviceChargeAmountTv.setText(topUpHistoryVO.getServiceCharge() + " DCT");
        // Copies the flow id, the same value shown as the serial, and shows a toast only if the
        // clipboard service exists.
        findViewById(R.id.copy_serial).setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null) {
                String label = "Label";
                clipboard.setPrimaryClip(ClipData.newPlainText(label, topUpHistoryVO.getFlowId()));
                ToastUtils.showResId(R.string.copy_success);
            }
        });

        // PIN fields appear only when the record has a non-empty PIN; otherwise they keep the
        // visibility set in the layout.
        if (!TextUtils.isEmpty(topUpHistoryVO.getPin())) {
            TextView pinTv = findViewById(R.id.top_up_pin);
            pinTv.setVisibility(View.VISIBLE);
            findViewById(R.id.top_up_pin).setVisibility(View.VISIBLE);
            findViewById(R.id.top_up_pin_title).setVisibility(View.VISIBLE);
            findViewById(R.id.copy_pin).setVisibility(View.VISIBLE);
            pinTv.setVisibility(View.VISIBLE);
            pinTv.setText(topUpHistoryVO.getPin());
            // Copies the PIN the same way the serial is copied.
            findViewById(R.id.copy_pin).setOnClickListener(v -> {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    String label = "Label";
                    clipboard.setPrimaryClip(ClipData.newPlainText(label, topUpHistoryVO.getPin()));
                    ToastUtils.showResId(R.string.copy_success);
                }
            });
        }
    }
}
