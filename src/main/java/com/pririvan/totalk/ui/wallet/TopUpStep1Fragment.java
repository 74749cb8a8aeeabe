/*
 * Lets the user pick a top-up country and enter a mobile number, then routes the request. On
 * creation the locally stored country list is narrowed by the configured district codes, unless
 * they are "0", and a default country is chosen. The view then shows that country's code and keeps
 * the OK button enabled only while the number is valid for it. Confirming either opens a support
 * chat, for codes 91 and 92, or asks the server for top-up products. After the fetch it moves to
 * the provider choice step or straight to step 3, carrying the choices in a TopUpBundleModule.
 * mCountryCode and mCountryName are shared by these steps and by the country picker result.
 */
package com.pririvan.totalk.ui.wallet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.pririvan.tkmob.core.util.TkMobUtils;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.ObjectHttpCallback;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.ui.base.BaseFragment;
import com.pririvan.totalk.ui.me.VIPDialogFragment;
import com.pririvan.totalk.ui.other.CountrySelectActivity;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.PhoneNumberFormatter;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.vo.CountryCodesVO;
import com.pririvan.totalk.vo.TopUpBundleModule;
import com.pririvan.totalk.vo.TopUpProductsVO;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import listeners.CallbackNotifier;

public class TopUpStep1Fragment extends BaseFragment implements View.OnClickListener {
    /**
     * Also set as the action of the Intent that opens the country picker.
     */
    public static String TAG = TopUpStep1Fragment.class.getName();
    private TextView mTextCountryCode;
    private EditText mEditNumber;
    private Button mNextBtn;
    private TextView mJoinTv;
    private String mCountryName, mCountryCode;
    /**
     * Countries offered in the picker; built once in onCreate and passed whole to
     * CountrySelectActivity.
     */
    private ArrayList<CountryCodesVO> mLocalAllSupportCountry;
    private ConstraintLayout mJoinVIPLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the history action appears.
        setHasOptionsMenu(true);
        // Runs before onCreateView, so mCountryCode is already set when setCountryCode fills the
        // label there.
        initSupportCountry();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_top_up_history, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            // The history action opens the top-up history screen; other items fall through to the
            // base handling.
            case R.id.action_history:
                startActivity(new Intent(mContext, TopUpHistoryActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_top_up_step_1, container, false);
        mTextCountryCode = view.findViewById(R.id.text_country_code);
        mEditNumber = view.findViewById(R.id.edit_mobile_number);
        mNextBtn = view.findViewById(R.id.btn_ok);
        mJoinTv = view.findViewById(R.id.join_vip_tv);
        mJoinVIPLayout = view.findViewById(R.id.join_our_layout);

        mNextBtn.setOnClickListener(this);
        mTextCountryCode.setOnClickListener(this);
        mJoinTv.setOnClickListener(this);
        // All four clickable views share onClick, which dispatches on the view id.
        view.findViewById(R.id.top_up_guides_tv).setOnClickListener(this);

        // Revalidates the number after every edit, which enables or disables the OK button.
        mEditNumber.addTextChangedListener(new MobileNumberWatcher());
        // Posted to run 100 ms later rather than during onCreateView, while the field is not yet
        // attached to a window.
        mEditNumber.postDelayed(() -> AppUtils.showKeyboard(mContext, mEditNumber), 100);
        setCountryCode();
        return view;
    }

    /**
     * Only afterTextChanged does work; the other two callbacks are required by TextWatcher and
     * left empty.
     */
    private class MobileNumberWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            setQueryBtnEnable();
        }
    }

    /**
     * Builds the supported-country list and picks the default country. Codes 91 and 92 are added
     * to the configured list if missing, so those areas survive the filter. For example, "1,44"
     * becomes [1, 44, 91, 92], and only countries with one of those four codes stay.
     */
    private void initSupportCountry() {
        String districtCodes = AppConfig.getInstance().getTopUpDistrictCodes();
        mLocalAllSupportCountry = (ArrayList<CountryCodesVO>) AppUtils.loadCountryCodes();
        String[] codes = districtCodes.split(",");
        List<String> codesList = new ArrayList<>();
        // A separate list is needed because Arrays.asList is fixed-size and cannot take the added
        // 91 and 92.
        codesList.addAll(Arrays.asList(codes));
        if (!codesList.contains("91")) codesList.add("91");
        if (!codesList.contains("92")) codesList.add("92");

        // "0" means every country is supported
        if (!TextUtils.equals(districtCodes, "0")) {
            // Iterator.remove lets entries be dropped while walking the list without a
            // ConcurrentModificationException.
            Iterator<CountryCodesVO> it = mLocalAllSupportCountry.iterator();
            while (it.hasNext()) {
                boolean remove = true;
                String x = it.next().getCode();
                // The loop keeps scanning after a match; remove only records whether any
                // configured code equals this country's code.
                for (String code : codesList) {
                    if (TextUtils.equals(x, code)) {
                        remove = false;
                    }
                }
                if (remove) {
                    it.remove();
                }
            }
        }

        // With no country left, the code and name are set to empty strings and the default lookup
        // below is skipped.
        if (mLocalAllSupportCountry == null || mLocalAllSupportCountry.size() == 0) {
            mCountryCode = "";
            mCountryName = "";
            return;
        }

        // The configured country code becomes the default when its main region is among the
        // supported countries. In that case the code is kept as is and only the name is taken from
        // the matching entry.
        mCountryCode = AppConfig.getInstance().getCountryCode();
        // A calling code that several regions share names its main region (the list is by name).
        String mainRegion = AppUtils.mainRegion(mCountryCode);
        for (CountryCodesVO countryCodesVo : mLocalAllSupportCountry) {
            if (TextUtils.equals(countryCodesVo.getRegion(), mainRegion)) {
                setCountryName(countryCodesVo);
                return;
            }
        }

        // Otherwise the first supported country supplies both the name and the code, so the
        // default belongs to the list.
        setCountryName(mLocalAllSupportCountry.get(0));
        mCountryCode = mLocalAllSupportCountry.get(0).getCode();
    }

    private void setCountryCode() {
        // Formats the current code into the label through the country_code_format string resource.
        mTextCountryCode.setText(getString(R.string.country_code_format, mCountryCode));
    }

    /**
     * Picks the Chinese or the English name according to the app's language; a null entry leaves
     * mCountryName unchanged.
     */
    private void setCountryName(CountryCodesVO countryCodesVo) {
        if (countryCodesVo == null) return;
        if (AppUtils.isChinese()) {
            mCountryName = countryCodesVo.getZh();
        } else {
            mCountryName = countryCodesVo.getEn();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result code and data are tested. The returned name and code replace the current
        // country, the number is revalidated against the new code and the label is refreshed.
        if (resultCode == Activity.RESULT_OK && data != null) {
            mCountryName = data.getStringExtra("extra_country_name");
            mCountryCode = data.getStringExtra("extra_country_code");
            setQueryBtnEnable();
            AppLog.debug(">>>> country:" + mCountryName + ", code:" + mCountryCode);
            setCountryCode();
        }
    }

    private void setQueryBtnEnable() {
        // The button state follows isValidPhoneNumber for the typed text under mCountryCode, so
        // changing country can disable a number that was valid before.
        if (AppUtils.isValidPhoneNumber("", mCountryCode, mEditNumber.getText().toString())) {
            mNextBtn.setEnabled(true);
        } else {
            mNextBtn.setEnabled(false);
        }
    }

    private void next() {
        String number = mEditNumber.getText().toString();
        String msg = getString(R.string.confirm_mobile);
        // The default prompt asks the user to confirm the number, shown as "+" followed by the
        // number normalized for the current code.
        msg = String.format(msg, "+" + PhoneNumberFormatter.normalizeNumber(number, mCountryCode));
        // Areas 91 and 92 are topped up through a chat with customer service
        boolean flag = false;
        // For 91 and 92 the prompt is replaced by that area's own message. The flag then sends the
        // confirm button to the support chat instead of the product fetch.
        if (TextUtils.equals("91", mCountryCode)) {
            msg = getString(R.string.area_91_top_up);
            flag = true;
        } else if (TextUtils.equals("92", mCountryCode)) {
            msg = getString(R.string.area_92_top_up);
            flag = true;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.tip);
        builder.setMessage(msg);
        // The lambda needs an effectively final copy, because flag is reassigned above.
        boolean finalFlag = flag;
        builder.setPositiveButton(R.string.confirm, (dialog, which) -> {
            if (finalFlag) {
                // The chat is started only while the EMClient connection is up; otherwise a toast
                // is shown and nothing else happens.
                if (EMClient.getInstance().isConnected()) {
                    showProgress();
                    // Opens a chat with the support_agent account, using a prefilled message that
                    // carries the normalized number. The progress shown here is cleared in both
                    // onSuccess and onError.
                    AppUtils.startChat((BaseActivity) mContext, "support_agent", "Hi, please help me to complete Top-up. The mobile number is +" + PhoneNumberFormatter.normalizeNumber(number, mCountryCode), true, new EMCallBack() {
                        @Override
                        public void onSuccess() {
                            dismissProgress();
                            dialog.dismiss();
                        }

                        @Override
                        public void onError(int code, String error) {
                            dismissProgress();
                            ToastUtils.showShort("Failed");
                        }

                        @Override
                        public void onProgress(int progress, String status) {
                            // Progress updates are forwarded unchanged to CallbackNotifier.
                            CallbackNotifier.notifyCallback(this, progress, status);
                        }
                    });
                } else {
                    ToastUtils.showResId(R.string.discounted);
                }
            } else {
                // The number sent is the raw text from the field, not the normalized form used in
                // the prompt.
                AppUtils.hideKeyboard(mContext, mEditNumber);
                fetchTopUpProducts(number);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    private void fetchTopUpProducts(String mobileNo) {
        // A TreeMap keeps the parameters sorted by key when they are handed to setSecurityParams.
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("district", mCountryCode);
        params.put("mobileNo", mobileNo);

        ApiHelper.newRequestBuilder().setUrl(ApiUrls.getTopUpFetchProductsUrl())
                .setSecurityParams(params)
                .enqueue(new ObjectHttpCallback<TopUpProductsVO>(TopUpProductsVO.class) {
                    // A failed request shows the exception message as a toast; the progress shown
                    // in onStart is hidden in onRequestEnd.
                    @Override
                    public void onFailure2(ApiResultException exception) {
                        ToastUtils.showShort(exception.getMessage());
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
                    public void onBodyParsed(TopUpProductsVO body) {
                        // A missing body or an empty provider list ends the flow here with the
                        // cannot_top_up message.
                        if (body == null || body.getProviders() == null || body.getProviders().size() == 0) {
                            ToastUtils.showShort(getString(R.string.cannot_top_up));
                            return;
                        }
                        // Collects the country, the number and the server's fields into one
                        // module, which the later steps read from the "data" argument.
                        TopUpBundleModule bundleModule = new TopUpBundleModule();
                        bundleModule.setCountryCode(mCountryCode);
                        bundleModule.setCountryName(mCountryName);
                        bundleModule.setMobileNo(mobileNo);
                        bundleModule.setGlobalMobileNo(body.getGlobalMobileNo());
                        bundleModule.setNonce(body.getNonce());
                        bundleModule.setMaxAvailablePt(body.getMaxAvailablePt());
                        bundleModule.setPercentOfAvailablePt(body.getPercentOfAvailablePt());
                        Bundle bundle = new Bundle();
                        Fragment fragment;
                        // Several providers go to step 2 for a choice; for example, three
                        // providers show a list. Exactly one provider is preselected and step 3
                        // opens directly.
                        if(body.getProviders().size() > 1) {
                            bundleModule.setProviders(body.getProviders());
                            fragment = new TopUpStep2Fragment();
                        } else {
                            bundleModule.setSelectProviderVo(body.getProviders().get(0));
                            fragment = new TopUpStep3Fragment();
                        }
                        // The bundle is filled after setArguments; this works because the fragment
                        // keeps the same Bundle object.
                        fragment.setArguments(bundle);
                        bundle.putSerializable("data", bundleModule);
                        ((TopUpActivity) mContext).switchFragment(fragment, true, true);
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume rather than once, so the VIP status is read again each time the
        // screen returns to the foreground.
        if (AppConfig.getInstance().isVip()) {
            mJoinVIPLayout.setVisibility(View.GONE);
        } else {
            mJoinVIPLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Every click hides the keyboard first, before the action for the clicked view.
        AppUtils.hideKeyboard(mContext, mEditNumber);
        switch (v.getId()) {
            case R.id.btn_ok:
                next();
                break;
            case R.id.text_country_code:
                Intent intent = new Intent(mContext, CountrySelectActivity.class);
                intent.setAction(TAG);
                // The picker receives only the filtered countries, and its reply arrives in
                // onActivityResult.
                intent.putExtra("data", mLocalAllSupportCountry);
                startActivityForResult(intent, 1);
                break;
            case R.id.top_up_guides_tv:
                ApiHelper.openWebView(mContext, ApiUrls.getTopUpUrl());
                break;
            case R.id.join_vip_tv:
                TkMobUtils.runDelayed(() -> VIPDialogFragment.show(getFragmentManager()), 100);
                break;
        }
    }
}
