/*
 * Second transfer step: the user picks one fee option and enters an amount, the amount plus fee is
 * checked against the stored DCT balance, and Transfer3Activity is opened. The fee options come
 * from the JSON "data" extra written by Transfer1Activity and are shown as rows whose check mark
 * follows mSelectPosition. When the stored balance is not above zero, onCreate first fetches it
 * and saves it to AppConfig before building the screen, and a failed fetch closes the activity.
 * Typing in the amount field goes through DecimalInputFilter, and the entered text loses its
 * leading zeros before being passed on.
 */
package com.pririvan.totalk.ui.wallet;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.ObjectHttpCallback;
import com.pririvan.totalk.http.PostRequest;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.view.HorizontalView;
import com.pririvan.totalk.vo.BalanceVO;
import com.pririvan.totalk.vo.TransferFeeVO;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class Transfer2Activity extends BaseActivity implements View.OnClickListener {
    /**
     * Parsed fee options; may be null or empty, in which case no fee row is shown and a null fee
     * is passed on.
     */
    private List<TransferFeeVO> mFeeList;
    private LinearLayout mContainerTransferFee;
    /**
     * Index of the checked fee row, which is also its child index in mContainerTransferFee.
     */
    private int mSelectPosition = 0;
    private EditText mAmountEt;

    /**
     * 去掉字符串首位 0
     */
    private String deleteHeaderZero(String aString) {
        // Empty input becomes "0". With a point, the integer part loses its leading zeros, or
        // becomes "0" when empty or all zeros, and the fraction is kept: "007.50" gives "7.50",
        // ".5" gives "0.5". Without a point all leading zeros go, so "0012" gives "12"; onClick
        // refuses all-zero amounts before calling this.
        if (TextUtils.isEmpty(aString) || TextUtils.equals("", aString))
            return "0";
        String str = aString;
        String[] parts = str.split("\\.");
        if (parts.length > 1) {
            String part = parts[0];
            if (TextUtils.isEmpty(part) || TextUtils.equals("", part)
                    || isAllZero(part))
                str = "0";
            else
                str = part.replaceFirst("^0*", "");
            str += "." + parts[1];
            return str;
        }
        return aString.replaceFirst("^0*", "");
    }

    /**
     * True when the text, ignoring every dot, is empty or only zeros, so "0.000" and "." both
     * count as zero.
     */
    private boolean isAllZero(String str) {
        String s = str.replace(".", "");
        Pattern pattern = Pattern.compile("[0]*");
        return pattern.matcher(s).matches();
    }

    private void initView() {
        // The layout is set here rather than in onCreate because this method runs either directly
        // or only after the balance fetch succeeds.
        setContentView(R.layout.activity_transfer2);
        String data = getIntent().getStringExtra("data");
        // The extra is the raw body of the transfer-fee response.
        mFeeList = JSON.parseArray(data, TransferFeeVO.class);

        Button mOkBtn = findViewById(R.id.btn_ok);
        TextView myBalanceTv = findViewById(R.id.my_balance_tv);

        myBalanceTv.setText(AppConfig.getInstance().getBalanceDct());
        mAmountEt = findViewById(R.id.edit_transfer_amount);
        mContainerTransferFee = findViewById(R.id.container_transfer_fee);

        mOkBtn.setOnClickListener(this);
        // Long-press and text selection are turned off, so the amount changes only by typing
        // through DecimalInputFilter.
        mAmountEt.setLongClickable(false);
        mAmountEt.setTextIsSelectable(false);
        mAmountEt.setFilters(new InputFilter[]{new DecimalInputFilter()});

        if (mFeeList == null || mFeeList.size() == 0) {
            AppLog.info("TransferFeeVoList ===  empty");
            mContainerTransferFee.setVisibility(View.GONE);
        } else {
            mContainerTransferFee.setVisibility(View.VISIBLE);

            for (int i = 0; i < mFeeList.size(); i++) {
                TransferFeeVO transferFeeVO = mFeeList.get(i);
                View view = View.inflate(this, R.layout.service_charge_item, null);
                HorizontalView horizontalView = view.findViewById(R.id.hv);

                horizontalView.setTextLeft(String.format(getResources().getString(R.string.brackets_desc),
                        transferFeeVO.getValue(), transferFeeVO.getDesc()));

                // The tag is the row index; onClick casts it back to Integer in its hv branch and
                // passes it to selectFee.
                horizontalView.setTag(i);
                horizontalView.setOnClickListener(this);
                mContainerTransferFee.addView(view);
            }
            // Rows exist only in this branch, so selectFee runs only when there is at least one
            // child.
            selectFee(mSelectPosition);
        }
    }

    /**
     * Removes the right icon from the previously checked row unless pos equals it, then puts the
     * check icon on row pos; pos must be a valid child index.
     */
    private void selectFee(int pos) {
        if (pos != mSelectPosition) {
            View v = mContainerTransferFee.getChildAt(mSelectPosition);
            HorizontalView horizontalView = v.findViewById(R.id.hv);
            horizontalView.setRightIcon(0);
        }

        mSelectPosition = pos;
        View v = mContainerTransferFee.getChildAt(mSelectPosition);
        HorizontalView horizontalView = v.findViewById(R.id.hv);
        horizontalView.setRightIcon(R.drawable.vector_check);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.btn_ok) {
            // Empty or all-zero text such as "0.00" or "." is refused before any BigDecimal
            // parsing.
            if (TextUtils.isEmpty(mAmountEt.getText()) || isAllZero(mAmountEt.getText().toString())) {
                ToastUtils.showResId(R.string.input_transfer_amount);
                return;
            }

            // With no fee choices no fee goes on; Transfer3Activity takes a null fee.
            TransferFeeVO transferFeeVO = mFeeList == null || mFeeList.isEmpty() ? null : mFeeList.get(mSelectPosition);
            // The amount is truncated to 8 decimals and must then be at least 0.00000001, the
            // smallest 8-decimal step.
            BigDecimal amount = new BigDecimal(mAmountEt.getText().toString()).setScale(8, BigDecimal.ROUND_DOWN);
            BigDecimal min = new BigDecimal("0.00000001").setScale(8, BigDecimal.ROUND_DOWN);
            if(amount.compareTo(min) < 0){
                ToastUtils.showResId(R.string.amount_below_minimum);
                return;
            }
            // The stored balance carries a " DCT" suffix, which is removed before parsing.
            String balance = AppConfig.getInstance().getBalanceDct().replace(" DCT", "");
            // The balance must cover amount plus fee, with no fee or a null fee counted as 0. For
            // example, amount 1.5 with fee 0.001 needs a balance of at least 1.501.
            BigDecimal totalAmount = amount.add(new BigDecimal(transferFeeVO == null || transferFeeVO.getValue() == null ? "0" : transferFeeVO.getValue()).setScale(8, BigDecimal.ROUND_DOWN));
            if(new BigDecimal(balance).setScale(8, BigDecimal.ROUND_DOWN).compareTo(totalAmount) < 0){
                ToastUtils.showResId(R.string.amount_overrun);
                return;
            }
            // The address and useId extras are forwarded; the amount passed is the typed text
            // without leading zeros, not the truncated BigDecimal.
            Transfer3Activity.startTransfer3Activity(this, getIntent().getStringExtra("address"),
                    transferFeeVO, deleteHeaderZero(mAmountEt.getText().toString()), getIntent().getStringExtra("useId"));
        } else if (id == R.id.hv) {
            Integer tag = (Integer) v.getTag();
            AppLog.debug("HorizontalView onClick, tag:" + tag);
            selectFee(tag);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After the suffix is removed and the value truncated to 8 decimals, a balance not above
        // zero triggers a fetch and the screen is built only once it returns.
        String balance = AppConfig.getInstance().getBalanceDct().replace(" DCT", "");
        if (new BigDecimal(balance).setScale(8, BigDecimal.ROUND_DOWN).compareTo(new BigDecimal("0")) <= 0) {
            showProgress();
            fetchBalance();
        } else
            initView();
    }

    /**
     * 获取 Balance
     */
    private void fetchBalance() {
        TreeMap<String, String> transferParams = new TreeMap<>();
        transferParams.put("accountId", AppConfig.getInstance().getAccountId());
        PostRequest request = ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getWalletBalanceUrl())
                .setSecurityParams(transferParams);
        // onRequestEnd hides the progress shown in onCreate; onBodyParsed saves the balance before
        // initView so the balance text and the later checks read the new value.
        request.enqueue(new ObjectHttpCallback<BalanceVO>(BalanceVO.class) {
            @Override
            public void onRequestEnd() {
                dismissProgress();
            }

            @Override
            public void onBodyParsed(BalanceVO body) {
                AppConfig.getInstance().saveBalance(body);
                initView();
            }

            @Override
            public void onFailure2(ApiResultException exception2) {
                ToastUtils.showShort(exception2.getMessage());
                // Without a balance the step cannot go on, so the activity closes after the toast.
                finish();
            }
        });
    }

    /**
     * Limits what can be typed into the amount field: returning null accepts the change, ""
     * rejects the inserted text, and any other value replaces it.
     */
    private class DecimalInputFilter implements InputFilter {
        private static final int maxDecimals = 8; // 小数点后最大位数

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            // Deletions have an empty source and are always accepted.
            if ("".equals(source.toString())) {
                return null;
            }
            String dValue = dest.toString();
            if (dValue.length() >= 20) {
                // 输入超过20位则不让输入
                return "";
            }
            // A dot typed at the very start is turned into "0.", so inserting "." before "5" gives
            // "0.5"; it is rejected when the current text is longer than maxDecimals, since all of
            // it would then follow the point.
            if (TextUtils.equals(source.toString(), ".") && dstart == 0) {
                if (dValue.length() > maxDecimals) {
                    // 起始位置不能输入小数点
                    return "";
                }
                // 第一个字符补0
                return "0" + source;
            }
            // A dot elsewhere is rejected when more than 8 characters follow the insertion point;
            // e.g. in "1234567891" a dot after the first digit would leave 9 decimals.
            if (TextUtils.equals(source.toString(), ".") && (dValue.length() - dend) > maxDecimals) {
                // 小数点后面的位数不能超过8位
                return "";
            }
            // For an insertion after an existing point, the inserted text is cut by how far the
            // fraction would pass 8 digits: with 7 fraction digits dValue2 is 0 and a digit is
            // accepted, with 8 it is 1 and a one-character insertion becomes empty. With no point
            // indexOf gives -1, but split then yields one part and nothing is cut.
            if (dValue.indexOf(".") < dstart) {
                String[] split = dValue.split("\\.");
                if (split.length > 1) {
                    // 截掉超出maxDecimals后的字符
                    int dValue2 = split[1].length() + 1 - maxDecimals;
                    if (dValue2 > 0 && start <= source.length()) {
                        if (source.length() >= end - dValue2) {
                            return source.subSequence(start, end - dValue2);
                        }
                    }
                }
            }
            return null;
        }

    }
}
