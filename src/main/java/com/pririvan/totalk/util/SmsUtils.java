/*
 * Requests a verification code for a phone number and reports progress to one SmsCallback.
 * sendSmsCode and sendVoiceCode store the callback, ask the user to confirm a number that begins
 * with its own country code, then post the number to the server. If the server answers with the
 * SMS channel, the code is requested through SMSSDK and the outcome arrives later in eventHandler,
 * which needs register() first. Any other channel is reported as success at once. The callback
 * sits in one static field, so a newer request replaces the listener of an older one.
 */
package com.pririvan.totalk.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.pririvan.tkmob.core.util.TkMobUtils;
import com.pririvan.totalk.AppLifecycleManager;
import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.ObjectHttpCallback;
import com.pririvan.totalk.http.PostRequest;
import com.pririvan.totalk.vo.SmsCodeVO;

import java.util.TreeMap;

public class SmsUtils {
    /**
     * Compared with the channel in the server reply; CHANNEL_SDK is what onSuccess receives once
     * SMSSDK finishes a send.
     */
    private static final String CHANNEL_SMS = "91022";
    public static final String CHANNEL_SDK = "91027";
    public static final String CHANNEL_VOICE = "91028";

    /**
     * Shared by every request and by eventHandler; each use is null-checked, so a null callback
     * just silences results.
     */
    private static SmsCallback smsCallback;

    /**
     * Receives SMSSDK results for every event type; the result is posted to the UI thread before
     * the callback is touched.
     */
    private static EventHandler eventHandler = new EventHandler(){
        private void handleResult(final int result){
            // RESULT_COMPLETE maps to onSuccess(CHANNEL_SDK); any other result gives a generic
            // localized failure text, not the SDK's data.
            if (result == SMSSDK.RESULT_COMPLETE) {
                if (smsCallback != null) {
                    smsCallback.onSuccess(CHANNEL_SDK);
                }
            } else {
                if (smsCallback != null) {
                    smsCallback.error(App.instance().getString(R.string.request_failed));
                }
            }

        }

        @Override
        public void afterEvent(int event, final int result, Object data) {

            AppLogger.debug("SmsUtils == " + result + " data: " + data);
            TkMobUtils.runOnUiThread(()->{
                handleResult(result);
            });
        }

    };

    /**
     * Pair with unregister(); without registration, SMS-channel sends still go out but their
     * outcome never reaches the callback.
     */
    public static void register() {
        SMSSDK.registerEventHandler(eventHandler);
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private static void runAndDismiss(Runnable r, DialogInterface dialog, int which) {
        dialog.dismiss();
        r.run();
    }

    // Asks for confirmation when the number starts with the country code
    private static void confirmMobileThen(String areaCode, String mobile, Runnable r) {
        // Both callers pass the country code as areaCode. E.g. code "86" and a mobile starting
        // with "86" shows "+86" followed by the whole mobile. Cancelling only dismisses, so r
        // never runs and the callback gets no call.
        if (mobile.startsWith(areaCode)) {
            String full = "+" + areaCode + mobile;
            // Built on the top activity from AppLifecycleManager, so a foreground activity must
            // exist.
            AlertDialog.Builder builder = new AlertDialog.Builder(AppLifecycleManager.getInstance().getTopActivity());
            builder.setTitle(R.string.tip);
            builder.setMessage(String.format(App.instance().getString(R.string.confirm_mobile_ok), full));
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                runAndDismiss(r, dialog, which);
            });
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
                dismissDialog(dialog, which);
            });
            builder.create().show();
        } else {
            r.run();
        }
    }

    /**
     * Sends through SMSSDK with a fixed template id; the result goes to eventHandler, not to the
     * inline callback.
     */
    private static void sendVerificationCode(String code, String phone) {
        AppLogger.debug("countryCode: " + code + " mobileNumber: " + phone);
        SMSSDK.getVerificationCode(code, phone, "11642864", (method, response) -> {
            return false;
        });
    }

    public static void unregister() {
        SMSSDK.unregisterEventHandler(eventHandler);
    }

    private static void sendVoiceVerifyCode(String countryCode, String phoneNum) {
        SMSSDK.getVoiceVerifyCode(countryCode, phoneNum);
    }

    /**
     * Posts mobileNo, districtCode (the country code) and areaCode, held in key order by TreeMap,
     * to the v3 SMS URL as plain params.
     */
    private static void requestSmsCode(String mobileNo, String countryCode, String areaCode) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("mobileNo", mobileNo);
        params.put("districtCode", countryCode);
        params.put("areaCode", areaCode);

        PostRequest request = ApiHelper.newRequestBuilder().setUrl(ApiUrls.getSmsCodeSendV3Url()).setParams(params);
        request.enqueue(new ObjectHttpCallback<SmsCodeVO>(SmsCodeVO.class) {
            @Override
            public void onFailure2(ApiResultException e) {
                if (smsCallback != null) {
                    smsCallback.error(e.getMessage());
                }
            }

            @Override
            public void onStart() {
                if (smsCallback != null) {
                    smsCallback.start();
                }
            }

            @Override
            public void onBodyParsed(SmsCodeVO smsCode) {
                // CHANNEL_SMS hands off to SMSSDK, so success comes later from eventHandler; any
                // other channel is reported as success at once with that value.
                if (TextUtils.equals(smsCode.getChannel(), CHANNEL_SMS)) {
                    sendVerificationCode(countryCode, mobileNo);
                } else if (smsCallback != null) {
                    smsCallback.onSuccess(smsCode.channel);
                }
            }
        });
    }

    /**
     * Same flow as requestSmsCode, but posts to the account SMS URL and passes the params through
     * setSecurityParams.
     */
    private static void requestVoiceCode(String mobileNo, String countryCode, String areaCode) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("mobileNo", mobileNo);
        params.put("districtCode", countryCode);
        params.put("areaCode", areaCode);

        PostRequest request = ApiHelper.newRequestBuilder().setUrl(ApiUrls.getAccountSmsCodeSendUrl()).setSecurityParams(params);
        request.enqueue(new ObjectHttpCallback<SmsCodeVO>(SmsCodeVO.class) {
            @Override
            public void onFailure2(ApiResultException e) {
                if (smsCallback != null) {
                    smsCallback.error(e.getMessage());
                }
            }

            @Override
            public void onStart() {
                if (smsCallback != null) {
                    smsCallback.start();
                }
            }

            @Override
            public void onBodyParsed(SmsCodeVO smsCode) {
                if (TextUtils.equals(smsCode.getChannel(), CHANNEL_SMS)) {
                    sendVerificationCode(countryCode, mobileNo);
                } else if (smsCallback != null) {
                    smsCallback.onSuccess(smsCode.channel);
                }
            }
        });
    }

    public static void sendSmsCode(String areaCode, String countryCode, String mobile, SmsCallback callback) {
        // The callback is replaced even when the user then cancels the confirmation.
        smsCallback = callback;
        confirmMobileThen(countryCode, mobile, () ->{
            requestSmsCode(mobile, countryCode, areaCode);
        });
    }

    public static void sendVoiceCode(String areaCode, String countryCode, String mobile, SmsCallback callback) {
        smsCallback = callback;
        confirmMobileThen(countryCode, mobile, () ->{
            requestVoiceCode(mobile, countryCode, areaCode);
        });
    }

    /**
     * start() comes from the request's onStart, onSuccess gets the channel that delivers the code,
     * and error gets a message to show.
     */
    public interface SmsCallback {
        void start();
        void onSuccess(String channel);
        void error(String error);

    }
}
