/*
 * Shows calling rates for one country and lets the user look up the rate for a specific number. On
 * creation it reads the local country, shows a native ad if one is available, and fetches that
 * country's rate list. The parsed list is kept in mData, which the range display, the
 * button-enable check and the click handler all read. Choosing a country in CountrySelectActivity
 * replaces region, code and name, clears the number and fetches again. Pressing query with no
 * number shows the country's overall range; with a number it shows the first record whose district
 * prefixes the normalized number.
 */
package com.pririvan.totalk.ui.other;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import com.alibaba.fastjson.JSON;
import com.pririvan.tkmob.core.util.TkMobUtils;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ad.AdMessageHandler;
import com.pririvan.totalk.ad.LocalNativeAdManager;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.PhoneNumberFormatter;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.vo.CountryCodesVO;
import com.pririvan.totalk.vo.RateVO;
import com.safedk.android.utils.Logger;

import java.math.BigDecimal;
import java.util.List;
import java.util.TreeMap;

/**
 * 查询费率
 */
public class QueryRateActivity extends BaseActivity implements View.OnClickListener {
    /**
     * vip折

     */
    public static final String VIP_RATE = "0.7";
    private TextView mTextCountryCodeTV;
    private TextView mRateTV;
    private TextView mVipRateTV;
    private TextView mRateUnitTV;
    private EditText mEt;
    /**
     * Null until the first successful fetch, and replaced on each later fetch. Entries whose valid
     * flag is not "Y" count as unsupported.
     */
    private List<RateVO> mData;
    private Button mQueryBtn;
    /**
     * Sent to the server as countryIso.
     */
    private String mCountryRegion;
    /**
     * Used both for the displayed prefix and for normalizing the typed number before district
     * matching.
     */
    private String mCountryCode;
    private String mCountryName;
    private TextView mCountNameTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_rate);
        mTextCountryCodeTV = findViewById(R.id.text_country_code);
        mRateTV = findViewById(R.id.rate_amount_tv);
        mVipRateTV = findViewById(R.id.rate_vip_amount_tv);
        mRateUnitTV = findViewById(R.id.rate_unit_tv);
        mCountNameTv = findViewById(R.id.country_name_tv);
        mEt = findViewById(R.id.edit_mobile_number);
        mEt.addTextChangedListener(new InputWatcher());
        mQueryBtn = findViewById(R.id.btn_ok);
        mQueryBtn.setOnClickListener(this);
        findViewById(R.id.select_layout).setOnClickListener(this);
        // initData must run before setCountryCode and queryRate, because both read the country
        // fields it fills.
        initNativeAd();
        initData();
        setCountryCode();
        queryRate();
    }


    @Override
    protected void onDestroy() {
        // The flag is static and is set in initNativeAd, so the ad is cleared and reloaded only if
        // this screen showed it.
        if (LocalNativeAdManager.isShowingDialog) {
            LocalNativeAdManager.clearAndReload();
        }
        super.onDestroy();
    }

    private void initData() {
        // Region, code and name all come from the local country record, so the rates fetched are
        // those of the country shown.
        CountryCodesVO countryCodesVO = AppUtils.getLocalCountry();
        mCountryRegion = countryCodesVO.getRegion();
        mCountryCode = countryCodesVO.getCode();
        if (AppUtils.isChinese()) {
            mCountryName = countryCodesVO.getZh();
        } else {
            mCountryName = countryCodesVO.getEn();
        }
    }

    private void initNativeAd() {
        FrameLayout adLayout = findViewById(R.id.refund_ad_fm);
        // Short-circuit: displayAd is only attempted when an ad exists, and the flag is true only
        // if it was actually displayed.
        LocalNativeAdManager.isShowingDialog = LocalNativeAdManager.hasAd() && LocalNativeAdManager.displayAd(adLayout);
        if (LocalNativeAdManager.isShowingDialog) {
            AdMessageHandler.deleteAdConversationForAddress("totalk.address.ad_native");
        } else {
            findViewById(R.id.refund_ad_layout).setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // requestCode is not checked, so any RESULT_OK result carrying an intent is taken as a
        // country selection.
        if (resultCode == RESULT_OK && intent != null) {
            mCountryRegion = intent.getStringExtra("extra_country_region");
            mCountryCode = intent.getStringExtra("extra_country_code");
            mCountryName = intent.getStringExtra("extra_country_name");
            // The old number belongs to the previous country code; clearing it also fires
            // InputWatcher, which re-evaluates the button against the old list until the new fetch
            // returns.
            mEt.setText("");
            setCountryCode();
            queryRate();
        }
    }


    //获取费率
    private void queryRate() {
        // TreeMap keeps the parameters ordered by key name.
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("countryIso", mCountryRegion);
        ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getFetchRateUrl())
                .setSecurityParams(params)
                .enqueue(new ResultCallback() {
                    @Override
                    public void onFailure2(ApiResultException ex) {
                        ToastUtils.showShort(ex.getMessage());
                    }

                    @Override
                    public void onRequestEnd() {
                        dismissProgress();
                    }

                    @Override
                    public void onStart() {
                        showProgress();
                    }

                    @Override
                    public void onSuccess(String body) {
                        mData = JSON.parseArray(body, RateVO.class);
                        // Shows the range first; setQueryBtnEnable then decides the button from
                        // the new list and the current input.
                        setAllRate();
                        setQueryBtnEnable();
                    }
                });
    }

    /**
     * Scans only valid entries. Despite the names, maxRate ends up holding the lowest rate and
     * minRate the highest. Example: valid rates 0.02, 0.05, 0.01 give "0.01~0.05" and VIP
     * "0.007~0.035", with the unit taken from the 0.01 entry.
     */
    private void setAllRate() {

        if (null == mData || mData.size() == 0) {
            setRateTv("", "", "");
            return;
        }
        String maxRate = "";
        String minRate = "";
        String unit = "";

        for (int i = 0; i < mData.size(); i++) {
            if (!TextUtils.equals(mData.get(i).getValid(), "Y")) {
                continue;
            }
            String rate = mData.get(i).getRate();

            // The first valid entry seeds both bounds, so the comparisons below never parse an
            // empty string.
            if (TextUtils.equals("", minRate)) {
                minRate = rate;
            }
            if (TextUtils.equals("", maxRate)) {
                maxRate = rate;
                unit = mData.get(i).getUnit();
            }
            if (new BigDecimal(maxRate).compareTo(new BigDecimal(rate)) > 0) {
                maxRate = rate;
                unit = mData.get(i).getUnit();
            }
            if (new BigDecimal(minRate).compareTo(new BigDecimal(rate)) < 0) {
                minRate = rate;
            }
        }

        // no valid rate in the list
        if (TextUtils.isEmpty(maxRate)) {
            setRateTv("", "", "");
            return;
        }

        String maxVipAmount = formatVipAmount(maxRate);
        String minVipAmount = formatVipAmount(minRate);

        // When every valid rate is equal, a single value is shown instead of a range.
        if (!TextUtils.equals(maxRate, minRate)) {
            maxRate = maxRate + "~" + minRate;
            maxVipAmount = maxVipAmount + "~" + minVipAmount;
        }
        setRateTv(maxRate, unit, maxVipAmount);
    }

    /**
     * 格式化vip价格
     *
     */
    private String formatVipAmount(String rate) {
        // Cuts the product to 4 decimals without rounding up, then drops trailing zeros. Example:
        // "0.0123" × 0.7 = 0.00861 → 0.0086; "0.05" × 0.7 = 0.035 → "0.0350" → "0.035".
        return new BigDecimal(rate)
                .multiply(new BigDecimal(VIP_RATE))
                .setScale(4, BigDecimal.ROUND_DOWN)
                .stripTrailingZeros()
                .toPlainString();
    }

    /**
     * Rejects empty input, numbers starting with "00", and lengths outside 7–13. For example,
     * "1234567" passes and "0012345678" fails.
     */
    private boolean numberIsCorrect(String mobile) {
        if (TextUtils.isEmpty(mobile)) {
            return false;
        }

        if (mobile.startsWith("00")) {
            return false;
        }
        if (mobile.length() < 7 || mobile.length() > 13) {
            return false;
        }
        return true;
    }

    private void setCountryCode() {
        mTextCountryCodeTV.setText(getString(R.string.country_code_format, mCountryCode));
        mCountNameTv.setText(mCountryName);
    }

    /**
     * 根据server返回的规则从而决定“查询”按钮是否可点
     *
     */
    private int getSupportSize(List<RateVO> data) {
        int count = 0;
        if (null != data && data.size() != 0) {
            for (int i = 0; i < data.size(); i++) {
                if (TextUtils.equals(data.get(i).getValid(), "Y")) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * An empty field enables the button only when at least one rate is valid, so the overall range
     * can be shown. Any other input enables it purely on numberIsCorrect, even if no data has
     * arrived yet.
     */
    private void setQueryBtnEnable() {
        String mobile = mEt.getText().toString();
        if (TextUtils.isEmpty(mobile) && getSupportSize(mData) > 0) {
            mQueryBtn.setEnabled(true);
            return;
        }
        mQueryBtn.setEnabled(numberIsCorrect(mobile));
    }


    /**
     * An empty rate means unsupported: both amounts show not_support, the query button is disabled
     * and the unit line is hidden.
     */
    private void setRateTv(String rate, String unit, String vipRate) {

        if (TextUtils.isEmpty(rate)) {
            mRateTV.setText(R.string.not_support);
            mVipRateTV.setText(R.string.not_support);
            mQueryBtn.setEnabled(false);
            mRateUnitTV.setVisibility(View.GONE);
        } else {
            mRateUnitTV.setVisibility(View.VISIBLE);
            // A "PT" unit is shown as "PT or DCT" through its own format string.
            if (TextUtils.equals("PT", unit)) {
                unit = unit + " or DCT";
                mRateUnitTV.setText(String.format(getString(R.string.rate_pt_or_dct), unit));
            } else {
                mRateUnitTV.setText(String.format(getString(R.string.rate_dct), unit));
            }
            mVipRateTV.setText(vipRate);
            mRateTV.setText(rate);
        }
        // Makes the rate visible again after onClick hid it during the lookup.
        mRateTV.setVisibility(View.VISIBLE);
    }

    //监听查询按钮
    private class InputWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Re-checks the button after every edit.
            setQueryBtnEnable();
        }
    }

    //查询费率
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                // 把键盘隐藏
                AppUtils.hideKeyboard(this, mEt);
                // Without a fetched list there is nothing to match, so the click does nothing
                // beyond hiding the keyboard.
                if (null == mData || mData.size() <= 0) {
                    return;
                }
                mRateTV.setVisibility(View.INVISIBLE);
                showProgress();
                // The lookup runs 250 ms later under a progress indicator, with the rate hidden
                // meanwhile. The input is read when the delay ends, not at the click.
                TkMobUtils.runDelayed(() -> {
                    dismissProgress();
                    String mobile = mEt.getText().toString();
                    if (TextUtils.isEmpty(mobile)) {
                        setAllRate();
                        return;
                    }
                    String formatMobile = PhoneNumberFormatter.normalizeNumber(mobile, mCountryCode);
                    AppLog.debug("formatMobile == > " + formatMobile);
                    // List order matters: the first record whose district prefixes the number
                    // wins. With districts "12" then "123", the number "12345" always takes "12".
                    // A matching but invalid record shows unsupported.
                    for (int i = 0; i < mData.size(); i++) {
                        if (formatMobile.startsWith(mData.get(i).getDistrict())) {
                            String rate = mData.get(i).getRate();
                            String vipRate = formatVipAmount(rate);
                            if (TextUtils.equals(mData.get(i).getValid(), "Y")) {
                                setRateTv(mData.get(i).getRate(), mData.get(i).getUnit(), vipRate);
                            } else {
                                setRateTv("", "", "");
                            }
                            break;
                        }
                        // Reached on the last index only when nothing matched earlier, because a
                        // match breaks out first.
                        if (i == mData.size() - 1) {
                            setRateTv("", "", "");
                        }
                    }
                }, 250);
                break;
            case R.id.select_layout:
                // Request code 1; the result comes back through onActivityResult.
                safedkStartActivityForResult(this, new Intent(this, CountrySelectActivity.class), 1);
                break;
        }

    }

    // Logs the call before starting the activity; a null intent is ignored.
    public static void safedkStartActivityForResult(ComponentActivity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/activity/ComponentActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
