/*
 * Shows a centered, cancelable dialog that states a download fee made of a DCT part and a PT part,
 * and reports whether the user confirms. The constructor inflates the layout, lets bindFees wire
 * both buttons and format the amount, then widens the window. Confirming calls the listener before
 * dismissing, while closing only dismisses.
 */
package com.pririvan.totalk.ui.me;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pririvan.totalk.R;

import java.math.BigDecimal;

public class RecordDownloadDialog extends Dialog implements View.OnClickListener {

    private OnConfirmListener listener;
    private Context context;

    public interface OnConfirmListener {
        void onConfirm();
    }

    public RecordDownloadDialog(@NonNull Context context, String dctFee, String ptFee, OnConfirmListener listener) {
        super(context, R.style.GuaGuaDialog);
        this.listener = listener;
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_record_download, null);
        setContentView(view);
        bindFees(view, dctFee, ptFee);
        setCancelable(true);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // The dialog takes 90% of the screen width, so a 1080 px wide screen gives 972 px.
            params.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.9);
            window.setAttributes(params);
            window.setGravity(android.view.Gravity.CENTER);
        }
    }
    /**
     * Both fee strings must parse as decimals, since each branch builds a BigDecimal from them.
     * compareTo ignores scale, so "0.00" counts as zero, but the text shows the strings exactly as
     * they were passed.
     */
    private void bindFees(View view, String dctFee, String ptFee) {
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        view.findViewById(R.id.dialog_record_download_close_layout).setOnClickListener(this);


        TextView tvAmount = view.findViewById(R.id.dialog_record_download_amount_tv);
        BigDecimal zero = new BigDecimal("0");
        String amount = "";
        // Example: dctFee "2" and ptFee "5" give "2 DCT + 5 PT", and "0" with "5" gives "5 PT".
        // Two zero fees, or a negative fee, match no branch and leave the text empty.
        if ((new BigDecimal(dctFee)).compareTo(zero) > 0 && (new BigDecimal(ptFee)).compareTo(zero) > 0) {
            amount = dctFee + " DCT + " + ptFee + " PT";

        } else if (new BigDecimal(dctFee).compareTo(zero) == 0 && new BigDecimal(ptFee).compareTo(zero) > 0) {
            amount = ptFee + " PT";
        } else if ((new BigDecimal(dctFee)).compareTo(zero) > 0 && (new BigDecimal(ptFee).compareTo(zero) == 0)) {
            amount = dctFee + " DCT";
        }
        tvAmount.setText(amount);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_ok) {
            // The listener runs before dismissal and may be null, in which case the button only
            // closes the dialog.
            if (listener != null) {
                listener.onConfirm();
            }
            dismiss();
        } else if (id == R.id.dialog_record_download_close_layout) {
            dismiss();
        }
    }
}
