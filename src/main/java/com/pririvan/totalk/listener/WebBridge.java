/*
 * Gives the web page one JavaScript-callable entry point, sendToNative, which parses a JSON
 * message and dispatches on its method. The methods show a share sheet, wait for a captcha reply
 * to a user action, or return signed account details. Each reply is a JSON object carrying the id
 * of the request it answers, sent back through callJs to window.HybridAPI.onReceiveData. The
 * activity and AgentWeb are held weakly and dereferenced at each use. Captcha replies are taken
 * from LoginVM's shared captcha LiveData: a matching entry is consumed and the list is posted
 * back.
 */
package com.pririvan.totalk.listener;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import com.alibaba.fastjson.JSON;
import com.pririvan.tkmob.core.util.TkMobUtils;
import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.LoginVM;
import com.pririvan.totalk.chat.common.utils.AppUserManager;
import com.pririvan.totalk.chat.section.chat.activity.ForwardMessageActivity;
import com.pririvan.totalk.chat.section.chat.views.UpNickNameDialogFragment;
import com.pririvan.totalk.ui.assistance.WebActivityHelpDialogFragment;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.ClipboardAssistance;
import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.vo.ActivityCmdReceiveVO;
import com.pririvan.totalk.vo.GetUserInfoVo;
import com.pririvan.totalk.vo.JSVO;
import com.pririvan.totalk.vo.UseActionVo;
import com.pririvan.totalk.vo.UseShareVo;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.just.agentweb.AgentWeb;
import com.safedk.android.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * JavaScript bridge between the web page and the native side.
 */
public class WebBridge {


    /**
     * Held weakly so the bridge does not keep the activity or web view alive, and each use calls
     * get() at that moment.
     */
    private final WeakReference<AppCompatActivity> activityRef;
    private final WeakReference<AgentWeb> agentWebRef;

    public WebBridge(AppCompatActivity localActivity, AgentWeb agentWeb) {
        activityRef = new WeakReference<>(localActivity);
        agentWebRef = new WeakReference<>(agentWeb);
    }

    /**
     * The platform calls JavaScript interface methods on a WebView background thread, not the main
     * thread, which is why the share sheet and captcha observer are posted with
     * TkMobUtils.runOnUiThread.
     */
    @JavascriptInterface
    public void sendToNative(String src) {
        AppLogger.debug("AndroidInterface, sendToNative: " + src);
        JSVO jsvo = JSON.parseObject(src, JSVO.class);
        // A message that parses to null or has an empty method is dropped without a reply, and
        // unknown methods fall through to the default case.
        if (null == jsvo || TextUtils.isEmpty(jsvo.getMethod())) {
            return;
        }
        String method = jsvo.getMethod();
        switch (method) {
            case "getShare":
                // Sharing needs a nickname: without one, the nickname dialog opens instead and no
                // share result is sent for this id.
                if (TextUtils.isEmpty(AppUserManager.getInstance().getNickName())) {
                    UpNickNameDialogFragment.show(activityRef.get().getSupportFragmentManager());
                } else {
                    TkMobUtils.runOnUiThread(() -> showShareDialog(jsvo.getId(), jsvo.getParams().getUrl(), jsvo.getParams().getMini_url()));
                }
                break;

            case "userAction":
                if (null != jsvo.getParams() && !TextUtils.isEmpty(jsvo.getParams().getCode())) {
                    String code = jsvo.getParams().getCode();
                    // join and openApp wait for a captcha entry named after the code itself, with
                    // no error. help first opens the help dialog and waits only once that dialog
                    // reports back.
                    switch (code) {
                        case "join":
                        case "openApp":
                            observeCaptchaReply(jsvo.getParams().getCode(), jsvo.getId(), "");
                            break;
                        case "help":
                            // A help request without a tkid is dropped with no reply.
                            if (!TextUtils.isEmpty(jsvo.getParams().getTkid())) {
                                showHelpDialog(jsvo.getId(), jsvo.getParams().getTkid());
                            }
                            break;

                        default:
                            break;
                    }
                }
                break;
            case "getUserInfo":
                loadUserInfo(jsvo.getId());
                break;
            default:
                break;
        }
    }

    /**
     * Shows a bottom sheet with four targets and reports the outcome to the page when the sheet is
     * dismissed.
     */
    private void showShareDialog(String id, String url, String minUrl) {
        // A one-element array around an AtomicBoolean lets the click lambdas set a flag. It starts
        // false, so closing the sheet without picking a target reports failure.
        final AtomicBoolean[] sharedSuccessful = {new AtomicBoolean()};
        BottomSheetDialog dialogActivity = new BottomSheetDialog(activityRef.get());
        View dialogView = View.inflate(activityRef.get(), R.layout.dialog_activity_layout, null);
        LinearLayout shareToInAppLayout = dialogView.findViewById(R.id.follow_totalk_layout);
        LinearLayout shareToSMS = dialogView.findViewById(R.id.follow_message_layout);
        LinearLayout shareToWhatsApp = dialogView.findViewById(R.id.follow_whatsapp_layout);
        LinearLayout copyLayout = dialogView.findViewById(R.id.follow_copy_layout);
        dialogActivity.setContentView(dialogView);
        // Registered before show, so any dismissal, including a back press or a tap outside, sends
        // the flag's value at that moment.
        dialogActivity.setOnDismissListener(dialogInterface -> {
            reportShareResult(id, sharedSuccessful[0].get());
        });
        dialogActivity.show();
        // Each share target sets the flag before calling dismiss, so the dismiss listener reads
        // true.
        shareToInAppLayout.setOnClickListener(view -> {
            sharedSuccessful[0].set(true);
            ForwardMessageActivity.actionActivityShareText(activityRef.get(), url, minUrl);
            dialogActivity.dismiss();
        });

        shareToSMS.setOnClickListener(view -> {
            // smsto: with no number opens a messaging app with the link as the body and leaves the
            // recipient to the user.
            Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("smsto:"));
            smsIntent.putExtra("sms_body", url);
            startActivityWithLog(activityRef.get(), smsIntent);
            sharedSuccessful[0].set(true);
            dialogActivity.dismiss();
        });
        shareToWhatsApp.setOnClickListener(view -> {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, url);
            sendIntent.setType("text/plain");
            // Restricting the intent to one fixed package sends the text only to that app, not to
            // a chooser.
            sendIntent.setPackage("com.whatsapp");
            sharedSuccessful[0].set(true);
            startActivityWithLog(activityRef.get(), sendIntent);
            dialogActivity.dismiss();
        });
        // Copying does not count as a share: the flag stays false, so a sheet closed after a copy
        // reports false, and a failed copy leaves the sheet open.
        copyLayout.setOnClickListener(view -> {
            if (ClipboardAssistance.copyToClipboard(activityRef.get(), url)) {
                dialogActivity.dismiss();
                ToastUtils.showResId(R.string.copy_success);
            } else {
                ToastUtils.showResId(R.string.copy_error);
            }
        });


    }

    /**
     * Answers getUserInfo with the account id, the new-user and third-party flags, and a sign over
     * them. Without an available account it returns early and the page gets no reply for that id.
     */
    private void loadUserInfo(String id) {
        if (!AppConfig.getInstance().isAccountAvailable()) {
            return;
        }
        GetUserInfoVo getUserInfoVo = new GetUserInfoVo();
        getUserInfoVo.setId(id);
        GetUserInfoVo.Result result = new GetUserInfoVo.Result();
        result.setTkid(AppConfig.getInstance().getAccountId());
        LoginVM loginVM = App.instance().getAppViewModelProvider().get(LoginVM.class);
        // A LiveData with no value yet counts as false, the same as an explicit false.
        boolean isNewUser = loginVM.isNewUser().getValue() != null && loginVM.isNewUser().getValue();
        boolean isFromThird = loginVM.isFromThird().getValue() != null && loginVM.isFromThird().getValue();
        // Example: with account id 42 and both flags false, this gives
        // fromThird=false&isNewUser=false&tkid=42. The field order is part of what gets signed, so
        // reordering it changes every sign.
        String builder = "fromThird=" + isFromThird + "&isNewUser=" + isNewUser + "&tkid=" + AppConfig.getInstance().getAccountId();
        AppLogger.debug("AndroidInterface, builder: " + builder);
        // the sign is the md5 of the query followed by the signing salt
        result.setSign(AppUtils.md5Lower(builder + "YOUR_WEB_SIGN_SALT"));
        result.setNewUser(isNewUser);
        result.setFromThird(isFromThird);
        getUserInfoVo.setResult(result);
        callJs(JSON.toJSONString(getUserInfoVo));
        // Both flags are reset once the reply is sent, so only the first getUserInfo after they
        // were set reports true. postValue applies the reset later on the main thread.
        loginVM.isFromThird().postValue(false);
        loginVM.isNewUser().postValue(false);
    }


    /**
     * Opens the help dialog for userId. When the dialog reports back, it waits for a help captcha
     * under the same request id.
     */
    private void showHelpDialog(String id, String userId) {
        Bundle bundle = new Bundle();
        bundle.putString("user_id", userId);
        WebActivityHelpDialogFragment helpDialogFragment = WebActivityHelpDialogFragment.show(activityRef.get().getSupportFragmentManager(), bundle);
        helpDialogFragment.setHelpInterface(success -> requestHelpCaptcha(id, success));
    }


    /**
     * The JSON string is the single argument to the page function, and replies to every method
     * share this one function, differing only in id and payload.
     */
    private void callJs(String json) {
        AppLogger.debug("AndroidInterface, quickCallJs: " + json);
        agentWebRef.get().getJsAccessEntrace().quickCallJs("window.HybridAPI.onReceiveData", json);
    }

    private void requestHelpCaptcha(String id, boolean success) {
        // A true result gives an empty error, which observeCaptchaReply leaves unset. A false
        // result gives "1".
        String error = !success ? "1" : "";
        observeCaptchaReply("help", id, error);
    }

    /**
     * Waits for a captcha entry whose action matches and sends its data to the page under id. The
     * observer is bound to the activity's lifecycle, and LiveData hands it the current list right
     * away when one is already set, so an entry that arrived earlier is also picked up.
     */
    private void observeCaptchaReply(String action, String id, String error) {
        TkMobUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoginVM loginVM = App.instance().getAppViewModelProvider().get(LoginVM.class);
                loginVM.getCaptcha().observe(activityRef.get(), new Observer<List<ActivityCmdReceiveVO>>() {
                    @Override
                    public void onChanged(List<ActivityCmdReceiveVO> activityCmdReceiveVOS) {
                        // An empty list means no reply yet, so the observer stays attached for the
                        // next change.
                        if (activityCmdReceiveVOS.size() == 0) {
                            return;
                        }
                        AppLogger.debug("WebActivityHelpDialogFragment activityCmdReceiveVOS :" + activityCmdReceiveVOS.size());
                        Iterator<ActivityCmdReceiveVO> iterator = activityCmdReceiveVOS.iterator();
                        while (iterator.hasNext()) {
                            ActivityCmdReceiveVO activityCmdReceiveVO = iterator.next();
                            // Entries for other actions stay in the list for their own observers.
                            if (TextUtils.equals(action, activityCmdReceiveVO.getAction())) {
                                AppLogger.debug("WebActivityHelpDialogFragment help: onChanged: " + activityCmdReceiveVO.getData());
                                UseActionVo useActionVo = new UseActionVo();
                                useActionVo.setId(id);
                                // The error is set only when non-empty, so a successful reply
                                // carries just the id and the captcha.
                                if (!TextUtils.isEmpty(error)) {
                                    useActionVo.setError(error);
                                }

                                UseActionVo.Result result = new UseActionVo.Result();
                                result.setCaptcha(activityCmdReceiveVO.getData());
                                useActionVo.setResult(result);
                                callJs(JSON.toJSONString(useActionVo));
                                // Removing through the iterator avoids a
                                // ConcurrentModificationException mid-loop. The loop then
                                // continues, so every matching entry in this list is sent and
                                // removed before the shortened list is posted back for other
                                // observers.
                                iterator.remove();
                                loginVM.getCaptcha().removeObserver(this);
                                loginVM.getCaptcha().postValue(activityCmdReceiveVOS);
                            }
                        }


                    }
                });
            }
        });
    }


    /**
     * Sends the share outcome under the request id, and is called only from the share sheet's
     * dismiss listener.
     */
    private void reportShareResult(String id, boolean successful) {
        AppLogger.debug("AndroidInterface, setUserShareVO: " + successful);

        UseShareVo useShareVo = new UseShareVo();
        useShareVo.setId(id);
        UseShareVo.Result result = new UseShareVo.Result();
        result.setSuccess(successful);
        useShareVo.setResult(result);
        callJs(JSON.toJSONString(useShareVo));
    }

    /**
     * Writes a fixed log line first, then starts the intent on the given activity. A null intent
     * is logged but not started.
     */
    public static void startActivityWithLog(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (null == intent) {
            return;
        }
        activity.startActivity(intent);
    }


}
