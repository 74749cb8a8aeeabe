/*
 * Shows a bottom-anchored dialog before a call is placed. It posts the callee number to a pre-call
 * authorization endpoint and fills in the callee type, E.164 number, local time, rate and balance
 * from the reply. It also lets the user pick which of their own numbers to call from. The host
 * context must implement CallAuthListener, which is told to go ahead, to report an error or to
 * cancel. onCreateDialog binds the views, shows a native ad if one is ready, then starts the first
 * authorization; picking a number for a European callee runs it again. The shared
 * LocalNativeAdManager.isShowingDialog flag decides whether the ad is cleared and reloaded on
 * dismissal.
 */
package com.pririvan.totalk.ui.dial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.github.gzuliyujiang.wheelpicker.OptionPicker;
import com.pririvan.tkmob.core.util.TkMobUtils;
import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ad.AdMessageHandler;
import com.pririvan.totalk.ad.LocalNativeAdManager;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.ObjectHttpCallback;
import com.pririvan.totalk.http.PostRequest;
import com.pririvan.totalk.ui.dial.viewmode.InCallVM;
import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.view.LoadingButton;
import com.pririvan.totalk.vo.CountryCodesVO;
import com.pririvan.totalk.vo.PreCallAuthVO;
import com.hyphenate.easeui.vo.MyPhoneNumberVO;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Listens for its own button clicks, the back key and the anonymous-call switch; the record switch
 * is only read when the OK button is pressed.
 */
public class PreCallDialogFragment extends DialogFragment implements View.OnClickListener, DialogInterface.OnKeyListener, CompoundButton.OnCheckedChangeListener {


    private Context mContext;
    private CallAuthListener mCallAuthListener;
    private OptionPicker mOptionPicker;
    /**
     * The user's own caller number: taken from the default entry, overridden by the app-wide
     * InCallVM value, then by the picker.
     */
    private String mSecondNumber;
    /**
     * Null until the first successful authorization reply arrives, so a callAuth before then
     * passes null.
     */
    private String mE164Callee;

    /**
     * Fragment tag used by showDialog and DissDialog to find the single instance.
     */
    public static String TAG = PreCallDialogFragment.class.getName();

    private TextView mTitleTv;
    private TextView mNumberTv;
    private TextView mCallerLocalTimeTv;

    private TextView mRateTv;
    private TextView mRateTitleTv;

    private TextView mBalanceTv;

    private Switch mRecordSt;

    private LoadingButton mOkBtn;


    private LinearLayout mAdLayout;
    private FrameLayout mAdFy;

    /**
     * callAuth fires from the OK button and also on the 92002 failure code. callAuthError fires on
     * any other failure, followed by cancel when the dialog closes itself.
     */
    public interface CallAuthListener {
        void callAuth(boolean recordEnabled, String e164Callee, String secondNumber);

        void callAuthError(String errorMsg, String errorCode);

        void cancel();
    }


    /**
     * Removes any fragment already under TAG before adding a new one, so repeated calls replace
     * rather than stack dialogs. The number goes in the "number" argument and is read in
     * onCreateDialog. Exceptions are logged and swallowed.
     */
    public static void showDialog(FragmentManager fm, String callerPhone) {
        try {
            if (fm == null) {
                return;
            }
            Fragment f = fm.findFragmentByTag(TAG);
            if (f != null) {
                AppLogger.warn("PreCallDialogFragment already exist");
                fm.beginTransaction().remove(f).commitAllowingStateLoss();
            }

            FragmentTransaction ft = fm.beginTransaction();

            PreCallDialogFragment dialogFragment = new PreCallDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("number", callerPhone);
            dialogFragment.setArguments(bundle);
            ft.add(dialogFragment, TAG);
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            AppLogger.error("PreCallDialogFragment, " + e.getMessage());
        }

    }

    /**
     * Closes the dialog from outside without calling the listener's cancel, unlike the close
     * button path; the ad is cleared first if one is showing.
     */
    public static void DissDialog(FragmentManager fm) {
        if (fm == null) {
            return;
        }

        try {
            if (LocalNativeAdManager.isShowingDialog) {
                LocalNativeAdManager.clearAndReload();
            }
            Fragment f = fm.findFragmentByTag(TAG);
            if (f != null) {
                AppLogger.warn("PreCallDialogFragment already exist");
                fm.beginTransaction().remove(f).commitAllowingStateLoss();
            }
        } catch (Exception e) {
            AppLogger.error("PreCallDialogFragment, " + e.getMessage());
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // Throws ClassCastException if the host does not implement CallAuthListener; mContext is
        // later used by onCreateDialog and initView.
        this.mCallAuthListener = (CallAuthListener) context;
        super.onAttach(context);
        this.mContext = context;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Persists the anonymous-call choice at once; the listener is only attached for long-term
        // VIP accounts.
        AppConfig.getInstance().setVipAnonymousTelephone(b);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pre_call_close_layout:
                exit();
                break;
            case R.id.pre_call_btn:
                if (mCallAuthListener != null && mRecordSt != null) {
                    mCallAuthListener.callAuth(mRecordSt.isChecked(), mE164Callee, mSecondNumber);
                }
                // The button stays disabled and loading after this; only restoreButton, run after
                // a successful reply, re-enables it.
                mOkBtn.showLoading();
                mOkBtn.setEnabled(false);
                break;
            case R.id.pre_call_select_default_number_lv:
                // 下拉框
                mOptionPicker.show();
                break;
        }
    }


    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Relies on mContext having been set in onAttach, which the fragment lifecycle runs before
        // the dialog is created.
        Dialog dialog = new Dialog(mContext, R.style.DialogFragmentTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.framgent_pre_call_dialog);
        dialog.setCanceledOnTouchOutside(false);

        // Together with setCanceledOnTouchOutside(false), consuming the back key leaves the close
        // button or code as the only ways out.
        dialog.setOnKeyListener(this);

        Window window = dialog.getWindow();
        if (window != null && getActivity() != null) {
            window.setWindowAnimations(R.style.AnimBottom);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.BOTTOM;

            //填满屏幕
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

            window.setAttributes(lp);
        }

        // initView must run first: it sets mSecondNumber, which rewriteCallee below needs.
        initView(dialog);

        initNativeAd();

        String secondNumber = "";
        if (getArguments() != null) {
            secondNumber = getArguments().getString("number");
        }

        // The first authorization passes delay=true, which lets a slow reply restore the button
        // with no extra wait.
        doPreCallAuth(AppConfig.getInstance().rewriteCallee(mSecondNumber, secondNumber), true);
        return dialog;
    }

    private void initNativeAd() {
        if (mAdFy == null) {
            return;
        }

        mAdLayout.setVisibility(View.VISIBLE);
        // displayAd is only tried when an ad is loaded; the flag records whether it is on screen
        // so every dismissal path knows to clear and reload it.
        boolean canRun = LocalNativeAdManager.hasAd() && LocalNativeAdManager.displayAd(mAdFy);
        LocalNativeAdManager.isShowingDialog = canRun;
        if (canRun) {
            AdMessageHandler.deleteAdConversationForAddress("totalk.address.ad_native");
        } else {
            // Hides the ad container when nothing could be displayed.
            mAdLayout.setVisibility(View.GONE);
        }
    }

    private void initView(final Dialog dialog) {
        mTitleTv = (TextView) dialog.findViewById(R.id.pre_call_title_tv);

        mNumberTv = (TextView) dialog.findViewById(R.id.pre_call_phone_number_tv);
        mCallerLocalTimeTv = (TextView) dialog.findViewById(R.id.pre_call_time_tv);

        mAdLayout = dialog.findViewById(R.id.pre_call_ad_fy_layout);
        mAdFy = dialog.findViewById(R.id.pre_call_ad_fy);

        final TextView defaultNumberTv = dialog.findViewById(R.id.pre_call_default_number_tv);
        final ImageView smsIcon = dialog.findViewById(R.id.sms_icon);
        mRateTitleTv = (TextView) dialog.findViewById(R.id.pre_call_rate_title_tv);
        mRateTv = (TextView) dialog.findViewById(R.id.pre_call_rate_tv);
        mBalanceTv = (TextView) dialog.findViewById(R.id.pre_call_balance_tv);

        TextView telephoneTv = dialog.findViewById(R.id.pre_call_telephone_tv);
        ImageView vipImg = dialog.findViewById(R.id.pre_call_vip_img);
        Switch teleSwitch = dialog.findViewById(R.id.pre_call_telephone_switch);

        mRecordSt = (Switch) dialog.findViewById(R.id.pre_call_record_switch);
        mOkBtn = (LoadingButton) dialog.findViewById(R.id.pre_call_btn);
        mOkBtn.setOnClickListener(this);

        mNumberTv.setTextDirection(View.TEXT_DIRECTION_LTR);

        dialog.findViewById(R.id.pre_call_close_layout).setOnClickListener(this);
        dialog.findViewById(R.id.pre_call_select_default_number_lv).setOnClickListener(this);

        /**
         * vip
         */
        if (AppConfig.getInstance().isLongTermVip()) {
            telephoneTv.setTextColor(getResources().getColor(R.color.black));

            teleSwitch.setOnCheckedChangeListener(this);
            teleSwitch.setChecked(AppConfig.getInstance().isVipAnonymousTelephone());
        } else {
            telephoneTv.setTextColor(getResources().getColor(R.color.color_838383));
            vipImg.setAlpha(0.3F);
            teleSwitch.setEnabled(false);
        }


        mNumberTv.setText(R.string.request_access);
        List<MyPhoneNumberVO> myPhoneNumbers = AppConfig.getInstance().getMyPhoneNumbers();
        final List<String> list = new ArrayList<>();
        // If several numbers are marked default the last one wins; if none is, mSecondNumber stays
        // unset unless InCallVM supplies a value.
        for (int i = 0; i < myPhoneNumbers.size(); i++) {
            list.add(myPhoneNumbers.get(i).getNumber());
            if (myPhoneNumbers.get(i).isDefault()) {
                mSecondNumber = myPhoneNumbers.get(i).getNumber();
            }
        }



        // The value held in the app-scoped InCallVM takes priority over the stored default.
        InCallVM callVM = App.instance().getAppViewModelProvider().get(InCallVM.class);
        if (callVM.getSecondNumber().getValue() != null) {
            mSecondNumber = callVM.getSecondNumber().getValue();
        }

        defaultNumberTv.setTextDirection(View.TEXT_DIRECTION_LTR);
        defaultNumberTv.setText(mSecondNumber);
        AppUtils.showSecondNumberIcon(smsIcon, mSecondNumber);

        //条件选择器的使用
        mOptionPicker = new OptionPicker((Activity) mContext);
        //设置数据
        mOptionPicker.setData(list);
        //设置背景色
        mOptionPicker.setBackgroundColor(mContext.getColor(R.color.color_f2f2f2));
        //设置位置
        mOptionPicker.setDefaultValue(mSecondNumber);
        //添加选中监听
        mOptionPicker.setOnOptionPickedListener((index, item) -> {
            defaultNumberTv.setText(list.get(index));
            mSecondNumber = list.get(index);
            AppUtils.showSecondNumberIcon(smsIcon, mSecondNumber);
            // Only callees judged European trigger a new authorization with the rewritten callee;
            // for others the picked number is just stored. The re-run passes delay=false.
            if (AppConfig.getInstance().isEuropeanCallee(mE164Callee)) {
                String callee = AppConfig.getInstance().rewriteCallee(mSecondNumber, mE164Callee);
                mOkBtn.showLoading();
                mOkBtn.setEnabled(false);
                doPreCallAuth(callee, false);
            }
        });
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        //监听返回键
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

    /**
     * 执行预呼叫授权
     */
    private void doPreCallAuth(final String callerPhone, boolean delay) {
        // Start time used to hold the loading state for at least 1500 ms.
        final long start = System.currentTimeMillis();
        // TreeMap keeps the parameters sorted by key before they are handed to setSecurityParams.
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("mobileNo", callerPhone);


        AppLogger.debug("map---> " + params.toString());
        PostRequest postRequest = (PostRequest) ((PostRequest) ApiHelper.newRequestBuilder().setUrl(ApiUrls.getPreCallAuthUrl())).setSecurityParams(params);
        postRequest.enqueue(new ObjectHttpCallback<PreCallAuthVO>(PreCallAuthVO.class) {
            @Override
            public void onFailure2(ApiResultException exception) {
                // A reply landing after the dialog has closed is dropped; its host has moved on.
                if (!isAdded()) {
                    return;
                }
                // Code 92002 is treated like pressing OK: the call is authorized without recording
                // and the button stays loading.
                if (TextUtils.equals(exception.getErrorCode(), "92002")) {
                    if (mCallAuthListener != null) {
                        mCallAuthListener.callAuth(false, mE164Callee, mSecondNumber);
                    }

                    mOkBtn.showLoading();
                    mOkBtn.setEnabled(false);

                } else {
                    if (mCallAuthListener != null) {
                        mCallAuthListener.callAuthError(exception.getMessage(), exception.getErrorCode());
                    }
                    // The dialog closes no sooner than 1500 ms after the request: a failure after
                    // 400 ms waits 1100 ms, and one after 2000 ms closes at once. Closing goes
                    // through exit, so cancel follows callAuthError.
                    long end = System.currentTimeMillis();
                    long dis = end - start;
                    TkMobUtils.runDelayed(() -> {
                        exitDialog();
                    }, dis >= 1500 ? 0L : (long) (1500 - dis));
                }
            }

            @Override
            public void onBodyParsed(PreCallAuthVO body) {
                // Skips the update when there is no body, the views were never bound or the dialog
                // was closed before the reply.
                if (body != null && mTitleTv != null && isAdded()) {
                    long end = System.currentTimeMillis();
                    long dis = end - start;
                    // Because && binds before ?:, a zero wait needs both delay and 1500 ms
                    // elapsed. A first reply at 600 ms waits 900 ms, and one at 1800 ms restores
                    // the button at once. With delay false the wait is always 1500 minus the
                    // elapsed time.
                    TkMobUtils.runDelayed(() -> {
                        restoreButton();
                    }, delay && dis >= 1500 ? 0L : (long) (1500 - dis));
                    if (TextUtils.equals("Y", body.getIsCalleeTotalk())) {
                        mTitleTv.setText(R.string.totalk_user);
                        mRateTitleTv.setText(R.string.rate_if_necessary);
                    } else {
                        mTitleTv.setText(R.string.pstn_user);
                        mRateTitleTv.setText(R.string.call_rate);
                    }


                    mE164Callee = body.getE164Callee();
                    // Drops the "+1010" prefix and restores the plus sign, e.g. "+101044123"
                    // becomes "+44123".
                    if (mE164Callee.startsWith("+1010")) {
                        mE164Callee = "+" + mE164Callee.replace("+1010", "");
                    }
                    mNumberTv.setText(mE164Callee);

                    // The country is looked up by the name in the reply; a Chinese locale shows
                    // its Chinese name instead of the English one.
                    CountryCodesVO countryCodesVO = AppUtils.findCountryByRegion(body.getCountryName());
                    String cityName = countryCodesVO.getEn();
                    if (AppUtils.isChinese()) {
                        cityName = countryCodesVO.getZh();
                    }
                    Date mDateTime = new Date();// 当前Date
                    SimpleDateFormat sdf = new SimpleDateFormat("EE HH:mm");
                    // getZt is used as a time zone id; TimeZone.getTimeZone falls back to GMT for
                    // an id it does not recognize.
                    sdf.setTimeZone(TimeZone.getTimeZone(countryCodesVO.getZt()));
                    String timeStr = sdf.format(mDateTime);
                    String callerLocalTime = String.format(getString(R.string.caller_loacl_time), cityName, timeStr);
                    mCallerLocalTimeTv.setText(callerLocalTime);

                    // The fee rate from the server is shown as-is with a fixed per-minute unit
                    // suffix.
                    String rate = String.format("%sPT/DCT/min", body.getFeeRate());
                    mRateTv.setText(rate);

                    // new BigDecimal throws NumberFormatException if the balance string is not
                    // numeric.
                    BigDecimal balance = new BigDecimal(body.getBalance());
                    BigDecimal max = new BigDecimal("10000");
                    // Only values strictly above 10000 collapse to "10000+". Others are truncated
                    // to two places, not rounded: "12.349" shows as "12.34" plus the unit, and
                    // exactly 10000 shows as "10000.00".
                    if (balance.compareTo(max) > 0) {
                        mBalanceTv.setText("10000+");
                    } else {
                        String b = String.valueOf(balance.setScale(2, BigDecimal.ROUND_DOWN)) + body.getUnit();
                        mBalanceTv.setText(b);
                    }
                }
            }
        });
    }

    /**
     * Tells the host the call was abandoned before closing, so the host hears about every user
     * close and every failure close.
     */
    private void exit() {
        if (mCallAuthListener != null) {
            mCallAuthListener.cancel();
        }
        dismissDialog();
    }

    /**
     * Ends the loading state started by the OK button, the 92002 path or a re-authorization.
     */
    private void restoreButton() {
        mOkBtn.setEnabled(true);
        mOkBtn.hideLoading();
    }

    private void exitDialog() {
        exit();
    }

    /**
     * Clears and reloads the shared ad before dismissing. dismissAllowingStateLoss lets this run
     * even after the host's state is saved, e.g. from a delayed callback.
     */
    private void dismissDialog() {
        if (LocalNativeAdManager.isShowingDialog) {
            LocalNativeAdManager.clearAndReload();
        }
        dismissAllowingStateLoss();
    }

}
