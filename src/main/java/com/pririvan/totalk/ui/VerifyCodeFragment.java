/*
 * Checks the SMS code for a new mobile number and, if the server accepts it, stores the result and
 * moves on to ModifySuccessFragment. The submit sends accountId, mobileNo, districtCode and
 * smsCode through securityPost. On success the number from the JSON reply and the local country
 * code are saved to AppConfig. A 60-second countdown starts in onCreate and again after each
 * successful SMS or voice-call resend. While it runs, the countdown text is shown and the resend
 * links are hidden; when it reaches zero, the two swap. A static Handler holding a weak reference
 * drives it with one message per second.
 */
package com.pririvan.totalk.ui;

import com.pririvan.totalk.ui.me.MobileModifyActivity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.network.Api;
import com.pririvan.totalk.network.ApiException;
import com.pririvan.totalk.network.StringCallback;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.Logger;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.view.LinkTextView;

import java.lang.ref.WeakReference;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyCodeFragment extends ProgressFragment implements
        View.OnClickListener, LinkTextView.OnLinkClickListener {

    /**
     * The only message the handler acts on; posting, checking and removing ticks all use this
     * value.
     */
    private static final int MSG_TICK = 0b0001;
    /**
     * Start value of each countdown. The first tick decrements before drawing, so the user sees 59
     * down to 1, then the links when the count hits 0.
     */
    private static final int COUNTDOWN_SECONDS = 60;
    private EditText verifyCodeEdit;
    private TextView countdownText;
    private LinkTextView resendLinkText;

    private String mobileNumber;
    private String countryCode;
    /**
     * Ids returned by addStyledLink; onLinkClick compares against these to pick the action.
     */
    private int mSmsCodeLinkId;
    private int mCallCodeLinkId;
    /**
     * Created on the first startCountdown and reused on every restart.
     */
    private CountdownHandler countdownHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mobileNumber = args.getString("arg_mobile_number");
            countryCode = args.getString("arg_country_code");
        }
        // Starting here makes the timer cover the code MobileNumberFragment just requested.
        startCountdown();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_mobile_modify2, container, false);
        verifyCodeEdit = root.findViewById(R.id.edit_verify_code);
        countdownText = root.findViewById(R.id.text_countdown);
        resendLinkText = root.findViewById(R.id.text_resend);
        root.findViewById(R.id.btn_ok).setOnClickListener(this);
        setupResendLinks();
        return root;
    }

    @Override
    public void onDestroyView() {
        // Stops pending ticks so the handler does not update views after they are destroyed.
        if (countdownHandler != null && countdownHandler.hasMessages(MSG_TICK)) {
            countdownHandler.removeMessages(MSG_TICK);
        }
        // Clears any progress indicator left by a request still in flight.
        hideProgress();
        super.onDestroyView();
    }

    /**
     * 设置重新发送验证码链接
     */
    private void setupResendLinks() {
        String resendTips = getString(R.string.resend_sms_or_call_code);
        String smsCode = getString(R.string.key_sms_code);
        // Both keywords must appear inside resendTips, since the link spans are character offsets
        // into that string. For example, a keyword at index 5 with length 4 gives the span 5 to 9.
        int smsStart = resendTips.indexOf(smsCode);
        int smsEnd = smsStart + smsCode.length();
        String callCode = getString(R.string.key_call_code);
        int callStart = resendTips.indexOf(callCode);
        int callEnd = callStart + callCode.length();
        Resources res = getResources();
        int linkColor = res.getColor(R.color.colorAccent);
        int pressedColor = res.getColor(R.color.colorPrimaryDark);
        int bgPressedColor = res.getColor(R.color.background_link_pressed);
        // The links are placed on this text, which is the same string the offsets were measured
        // in.
        resendLinkText.setClickableText(resendTips);
        mSmsCodeLinkId = resendLinkText.addStyledLink(smsStart, smsEnd, this, smsCode, false,
                linkColor, pressedColor, Color.TRANSPARENT, bgPressedColor);
        mCallCodeLinkId = resendLinkText.addStyledLink(callStart, callEnd, this, callCode, false,
                linkColor, pressedColor, Color.TRANSPARENT, bgPressedColor);
        // The ids are kept so onLinkClick can tell the two links apart by id rather than by
        // text.
        Logger.debug("mSmsCodeLinkId:" + mSmsCodeLinkId + ", mCallCodeLinkId:" + mCallCodeLinkId);
    }

    @Override
    public void onLinkClick(String clickText, int linkID, Object attachment) {
        Logger.debug("onLinkTextClick, clickText:" + clickText + ", linkID:" + linkID + ", attachment:" + attachment);
        // A click on any span other than these two ids does nothing.
        if (linkID == mSmsCodeLinkId) {
            // 重新获取短信验证码
            resendSmsCode();
        } else if (linkID == mCallCodeLinkId) {
            // 语音呼叫验证码
            requestCallCode();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_ok:
                String verifyCode = verifyCodeEdit.getText().toString();
                // An empty code stops here without a request.
                if (TextUtils.isEmpty(verifyCode)) {
                    ToastUtils.showResId(R.string.please_input_verify_code);
                    return;
                }
                // Submit
                TreeMap<String, String> params = new TreeMap<>();
                // The account id comes from AppConfig; the number and country code come from this
                // fragment's arguments.
                params.put("accountId", AppConfig.getInstance().getAccountId());
                params.put("mobileNo", mobileNumber);
                params.put("districtCode", countryCode);
                params.put("smsCode", verifyCode);
                Api.getPostBuilder().setUrl(ApiUrls.getModifyMobileNoUrl())
                        .securityPost(context, params)
                        .execute(new StringCallback(context) {
                            @Override
                            public void onSuccess(String response) {
                                // Reached only when the server accepted the code; errors are only
                                // shown as a toast.
                                onVerifySuccess(response);
                            }

                            @Override
                            public void onError(ApiException e) {
                                ToastUtils.showShort(e.getMessage());
                            }

                            @Override
                            public void onStart() {
                                showRequesting();
                            }

                            @Override
                            public void onFinish() {
                                hideProgress();
                            }
                        });
                break;
        }
    }

    private void onVerifySuccess(String response) {
        try {
            // Hides the keyboard before parsing, so it is dismissed even if the reply turns out to
            // be malformed.
            AppUtils.hideKeyboard(context, getView());
            JSONObject data = new JSONObject(response);
            // The reply must be a JSON object with a mobileNo field. If it is not, a JSONException
            // skips the saving and the screen change, and only a stack trace is printed.
            String modifiedNumber = data.getString("mobileNo");
            // 存储新手机号码
            AppConfig.getInstance().setLocalMobileNumber(modifiedNumber);
            // The stored number is the server's, but the country code is the local one. The host
            // must be a MobileModifyActivity for the switch that follows.
            AppConfig.getInstance().setCountryCode(countryCode);
            ((MobileModifyActivity) context).showFragment(new ModifySuccessFragment(), true, false);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 重新发送短信验证码
     */
    private void resendSmsCode() {
        // Same keys and endpoint as the first request in MobileNumberFragment.
        TreeMap<String, String> params = new TreeMap<>();
        params.put("mobileNo", mobileNumber);
        params.put("districtCode", countryCode);
        Api.getPostBuilder().setUrl(ApiUrls.getAccountSmsCodeSendUrl())
                .setParams(params)
                .execute(new StringCallback(context) {
                    @Override
                    public void onStart() {
                        showRequesting();
                    }

                    @Override
                    public void onFinish() {
                        hideProgress();
                    }

                    @Override
                    public void onError(ApiException e) {
                        ToastUtils.showShort(e.getMessage());
                    }

                    @Override
                    public void onSuccess(String response) {
                        // The countdown restarts only on success; after an error the resend links
                        // stay visible so the user can retry.
                        startCountdown();
                    }
                });
    }

    /**
     * 开始倒计时
     */
    private void startCountdown() {
        if (countdownHandler == null) {
            countdownHandler = new CountdownHandler(this);
        }
        // Resets the count to 60 and drops any queued tick, so restarting mid-count never leaves
        // two ticks per second.
        countdownHandler.reset();
        // Sent without delay, so the first update (59) happens on the next loop pass rather than a
        // second later.
        countdownHandler.sendEmptyMessage(MSG_TICK);
    }

    /**
     * 请求语音呼叫验证码
     */
    private void requestCallCode() {
        // Same parameters as the SMS resend, sent to the voice-call endpoint.
        TreeMap<String, String> params = new TreeMap<>();
        params.put("mobileNo", mobileNumber);
        params.put("districtCode", countryCode);
        Api.getPostBuilder().setUrl(ApiUrls.getSoundVerifyCodeSendUrl())
                .setParams(params)
                .execute(new StringCallback(context) {
                    @Override
                    public void onStart() {
                        super.onStart();
                        showRequesting();
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        hideProgress();
                    }

                    @Override
                    public void onError(ApiException e) {
                        ToastUtils.showShort(e.getMessage());
                    }

                    @Override
                    public void onSuccess(String response) {
                        super.onSuccess(response);
                        // A successful voice request restarts the same 60-second window as an SMS
                        // resend.
                        startCountdown();
                    }
                });
    }

    /**
     * 更新倒计时
     */
    private boolean updateCountdown(int seconds) {
        // Returns true while time remains, which tells the handler to schedule another tick.
        // INVISIBLE keeps the hidden view's layout space.
        if (seconds > 0) {
            if (countdownText.getVisibility() != View.VISIBLE) {
                countdownText.setVisibility(View.VISIBLE);
            }
            if (resendLinkText.getVisibility() == View.VISIBLE) {
                resendLinkText.setVisibility(View.INVISIBLE);
            }
            // Fills the countdown_resend string with the seconds left.
            countdownText.setText(getString(R.string.countdown_resend, seconds));
            return true;
        }
        // At zero or below, shows the resend links again and returns false so ticking stops.
        if (countdownText.getVisibility() == View.VISIBLE) {
            countdownText.setVisibility(View.INVISIBLE);
        }
        if (resendLinkText.getVisibility() != View.VISIBLE) {
            resendLinkText.setVisibility(View.VISIBLE);
        }
        return false;
    }

    /**
     * Being static and holding the fragment only weakly, queued messages do not keep a discarded
     * fragment alive.
     */
    private static class CountdownHandler extends Handler {
        private WeakReference<VerifyCodeFragment> fragmentRef;
        /**
         * The count lives in the handler, so it carries over between ticks and is set back to 60
         * only by reset.
         */
        private int remainingSeconds = COUNTDOWN_SECONDS;

        CountdownHandler(VerifyCodeFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_TICK) {
                // Decremented before display, so a fresh count of 60 first shows 59.
                remainingSeconds--;
                // If the fragment has been collected, the countdown stops and resets.
                if (fragmentRef.get() == null) {
                    reset();
                    return;
                }
                VerifyCodeFragment fragment = fragmentRef.get();
                // A fragment that is no longer added also ends the countdown, just as reaching
                // zero does.
                if (fragment.isAdded() && fragment.updateCountdown(remainingSeconds)) {
                    // Schedules the next tick one second later; each tick schedules at most one
                    // successor.
                    sendEmptyMessageDelayed(MSG_TICK, 1000);
                } else {
                    reset();
                }
            }
        }

        /**
         * 重置
         */
        void reset() {
            // Removes queued ticks as well, so calling reset while a tick is pending leaves
            // nothing to fire.
            remainingSeconds = COUNTDOWN_SECONDS;
            if (hasMessages(MSG_TICK)) {
                removeMessages(MSG_TICK);
            }
        }
    }
}
