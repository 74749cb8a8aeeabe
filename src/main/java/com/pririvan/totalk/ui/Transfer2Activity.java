/*
 * Second step of a transfer. It parses the fee options from the JSON in the "data" extra, shows
 * one tappable row per option, and limits the amount field to 8 decimal places through
 * AmountFilter. When OK is pressed, it checks the amount and the balance and passes the address,
 * the chosen fee and the normalised amount to Transfer3Activity. selectedIndex is shared by
 * selectFee and onClick. Rows must be added to feeContainer before selectFee runs, because it
 * finds rows by child index.
 */
package com.pririvan.totalk.ui;

import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.util.Logger;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.view.HorizontalView;
import com.pririvan.totalk.vo.TransferFeeVo;

import java.math.BigDecimal;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Transfer2Activity extends BaseActivity implements View.OnClickListener {
    private EditText amountInput;
    private LinearLayout feeContainer;
    /**
     * Parsed once in onCreate. It may be null or empty: then the fee container is hidden,
     * selectFee does nothing and no fee is charged.
     */
    private List<TransferFeeVo> feeList;
    /**
     * Starts at 0, so the first fee option is preselected when the screen opens.
     */
    private int selectedIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

        }
        setContentView(R.layout.activity_transfer2);

        String jsonData = getIntent().getStringExtra("data");
        feeList = JSON.parseArray(jsonData, TransferFeeVo.class);
        setupViews();
        // Must run after setupViews, since selectFee reads the rows that setupViews added to
        // feeContainer.
        selectFee(selectedIndex);
    }

    private void setupViews() {
        Button nextBtn = findViewById(R.id.btn_ok);
        TextView balanceTv = findViewById(R.id.my_balance_tv);
        balanceTv.setText(AppConfig.getInstance().getBalanceDct(this));
        amountInput = findViewById(R.id.edit_transfer_amount);
        feeContainer = findViewById(R.id.container_transfer_fee);

        nextBtn.setOnClickListener(this);
        // Turning off long-press and selection removes the text action menu, so the amount arrives
        // only through typing and AmountFilter.
        amountInput.setLongClickable(false);
        amountInput.setTextIsSelectable(false);

        amountInput.setFilters(new InputFilter[]{new AmountFilter()});

        if (feeList == null || feeList.size() == 0) {
            Logger.info("TransferFeeVoList ===  empty");
            feeContainer.setVisibility(View.GONE);
            return;
        }

        feeContainer.setVisibility(View.VISIBLE);

        for (int i = 0; i < feeList.size(); i++) {
            TransferFeeVo vo = feeList.get(i);
            // Rows are added in list order, so child i of feeContainer matches feeList index i,
            // which selectFee relies on.
            View feeItemView = View.inflate(this, R.layout.service_charge_item, null);
            HorizontalView v = feeItemView.findViewById(R.id.hv);
            v.setTextLeft(String.format(getResources().getString(R.string.brackets_desc), vo.getValue(), vo.getDesc()));
            // The tag carries the list index, which onClick reads back to know which fee was
            // tapped.
            v.setTag(Integer.valueOf(i));

            v.setOnClickListener(this);
            feeContainer.addView(feeItemView);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ok) {
            // isZeroAmount also rejects inputs made only of zeros and dots, such as "000." or
            // "0.000".
            if (TextUtils.isEmpty(amountInput.getText()) || isZeroAmount(amountInput.getText().toString())) {
                ToastUtils.showToast(R.string.input_transfer_amount);
                return;
            }

            // With no fee choices no fee goes on.
            TransferFeeVo fee = feeList == null || feeList.isEmpty() ? null : feeList.get(selectedIndex);

            // Truncates rather than rounds, so for example "1.123456789" becomes 1.12345678.
            BigDecimal transferAmount = new BigDecimal(amountInput.getText().toString()).setScale(8, BigDecimal.ROUND_DOWN);

            // Anything below the smallest 8-place unit is refused.
            if (transferAmount.compareTo(new BigDecimal("0.00000001").setScale(8, BigDecimal.ROUND_DOWN)) == -1) {
                ToastUtils.showToast(R.string.amount_below_minimum);
                return;
            }


            // The stored balance text carries a " DCT" suffix that must be removed before
            // BigDecimal can parse it.
            String balance = AppConfig.getInstance().getBalanceDct(this).replace(" DCT","");

            BigDecimal b = new BigDecimal(balance == null ? "0" :balance).setScale(8, BigDecimal.ROUND_DOWN);

            // Total is amount plus fee, with no fee or a null fee value counted as 0. For example,
            // amount 1.5 with fee 0.01 needs a balance of at least 1.51.
            BigDecimal totalAmount = transferAmount.add(new BigDecimal(fee == null || fee.getValue() == null ? "0" : fee.getValue()).setScale(8, BigDecimal.ROUND_DOWN));

            //余额小于要提现+手续费的总的dct
            if (b.compareTo(totalAmount) == -1) {
                ToastUtils.showToast(R.string.amount_overrun);
                return;
            }

            //将交易地址，手续费用，以及输入的交易金额传递给下一个界面
            Transfer3Activity.start(this, getIntent().getStringExtra("address"), fee, formatAmount(amountInput.getText().toString()));

        } else if (v.getId() == R.id.hv) {
            // The Integer tag set in setupViews, used as the row's index in feeList.
            Integer tag = (Integer) v.getTag();
            Logger.debug("HorizontalView onClick, tag:" + tag);
            selectFee(tag.intValue());
        }
    }

    /**
     * Moves the check icon from the old row to the new row and records the new index for onClick.
     * With no fee options there are no rows, so it returns at once.
     */
    private void selectFee(int position) {
        if (feeList == null || feeList.size() == 0) {
            return;
        }
        // Skipped when the same row is chosen again, as on the first call with 0, so the icon is
        // only set and never cleared.
        if (position != selectedIndex) {
            ((HorizontalView) feeContainer.getChildAt(selectedIndex).findViewById(R.id.hv)).setRightIcon(0);
        }

        selectedIndex = position;

        ((HorizontalView) feeContainer.getChildAt(position).findViewById(R.id.hv)).setRightIcon(R.drawable.vector_check);
    }

    //是否为0元
    private boolean isZeroAmount(String str) {
        // Dots are removed and the rest must be zeros only. "00.000" becomes "00000", which
        // matches. Because the pattern allows no characters, "" and "." also count as zero.
        String temp = str.replace(".", "");
        String pattern = "[0]*";
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(temp);
        return m.matches();
    }

    //金额 处理 "0000000000.22345678" 变为"0.22345678"
    private String formatAmount(String amount){
        // Both checks test for the empty string, which gives "0".
        if (TextUtils.isEmpty(amount) || TextUtils.equals("", amount)){
            return "0";
        }
        // "0000000000.22345678" splits into head "0000000000", which is all zeros and becomes "0",
        // giving "0.22345678". ".5" has an empty head and becomes "0.5".
        String[] strArr = amount.split("\\.");
        if (strArr.length > 1){
            String head = strArr[0];
            if (TextUtils.isEmpty(head) || TextUtils.equals("", head) || isZeroAmount(head)){
                head = "0";
            } else {
                head = head.replaceFirst("^0*","");
            }
            return head + "." + strArr[1];
        } else {
            // No digits follow a dot, so leading zeros are stripped: "007" becomes "7". For "12.",
            // split drops the trailing empty piece, so the result stays "12.".
            return amount.replaceFirst("^0*","");
        }
    }

    // 0000.8 可以
    // 0000.123456789 不可以
    private class AmountFilter implements InputFilter {

        /**
         * Maximum number of digits accepted after the decimal point.
         */
        private static final int DECIMAL_PLACES = 8;

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // Empty source means a deletion, which is always allowed.
            if ("".equals(source.toString())) {
                return null;
            }

            String dValue = dest.toString();
            // Once the field holds 20 characters, no further input is accepted.
            if (dValue.length() >= 20) {
                return "";
            }

            //如果只输入"."，那么在.号前边补0
            if (TextUtils.equals(source.toString(), ".") && dstart == 0) {
                // A dot typed at the very start turns all the existing text into decimals, so more
                // than 8 characters there would be too many.
                if (dValue.length() > DECIMAL_PLACES) {
                    return "";
                }

                // Typing "." into an empty field yields "0.".
                return "0" + source;

            }

            //如果第一个字符不是".",但.号后边的小数位超过 8位，则不输入
            if (TextUtils.equals(source.toString(), ".") && (dValue.length() - dend) > DECIMAL_PLACES) {
                return "";
            }


            //在小数点之前输入时不做处理
            int index = dValue.indexOf(".");
            // With no dot, index is -1 and the check fails, so digits typed after any position go
            // on to the decimal check.
            if (index >= dstart) {
                return null;
            }

            //小数点后只能输入8位
            String[] splitArray = dValue.split("\\.");
            // Only runs when digits follow the dot. split drops a trailing empty piece, so "5."
            // gives one element.
            if (splitArray.length > 1) {
                String dotValue = splitArray[1];
                // With 7 decimals, diff is 0 and one more digit is allowed. With 8, such as
                // "1.12345678", diff is 1. A single typed digit (start 0, end 1) gives endIndex 0,
                // and the empty result blocks it.
                int diff = dotValue.length() + 1 - DECIMAL_PLACES;
                if (diff > 0) {
                    //如果输入的是小数位
                    if (start <= source.length()) {
                        int length = source.length();

                        int endIndex = end - diff;
                        if (length >= endIndex) {
                            return source.subSequence(start, endIndex);
                        }
                    }
                }
            }


            return null;
        }
    }
}
