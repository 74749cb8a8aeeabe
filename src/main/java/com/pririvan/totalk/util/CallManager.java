/*
 * Coordinates voice calls for the app through one shared CallManager instance. It receives call
 * callbacks from the calling SDK through eventHandler, mirrors each state change into the
 * app-scoped InCallVM call info, and forwards most callbacks to registered listeners. Outgoing and
 * incoming calls are opened through startInCallWithPermission, which makes sure microphone access
 * is granted before InCallActivity starts. When a call ends or fails, recordCallResult turns the
 * call info into a locally saved chat message for IM calls or a call-log row for phone calls.
 * resetCallState then clears the shared view-model fields and the audio routing, while the stop
 * methods release the registered InCallService references.
 */
package com.pririvan.totalk.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.beltanex.base.FYSipManager;
import com.beltanex.core.FYSipCall;
import com.beltanex.sdk.FYError;
import com.beltanex.sdk.FYErrorCode;
import com.beltanex.sdk.FYRtcEngine;
import com.beltanex.sdk.FYRtcEventHandler;
import com.pririvan.tkmob.core.util.TkMobUtils;
import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.AppLifecycleManager;
import com.pririvan.totalk.cfg.ApiConfig;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.common.db.DatabaseManager;
import com.pririvan.totalk.chat.common.db.dao.UserDao;
import com.pririvan.totalk.chat.common.livedatas.LiveDataBus;
import com.pririvan.totalk.database.ContactsDao;
import com.pririvan.totalk.database.MessageStore;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.push.CallPushHandler;
import com.pririvan.totalk.service.InCallService;
import com.pririvan.totalk.ui.dial.InCallActivity;
import com.pririvan.totalk.ui.dial.viewmode.InCallVM;
import com.pririvan.totalk.vo.InCallVO;
import com.pririvan.totalk.vo.SmsCallVO;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.EaseIM;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.model.EaseEvent;
import com.safedk.android.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds process-wide call state. Obtain it only through getInstance: the constructor reads the
 * app-scoped InCallVM, and every callback in eventHandler reads and writes that same view model.
 */
public class CallManager {
    /**
     * Created lazily by the first getInstance call and kept for the life of the process.
     */
    private static CallManager instance;
    /**
     * Registered by setForegroundService and cleared by stopForegroundService.
     * updateForegroundNotification only changes the notification text while this is non-null.
     */
    private InCallService foregroundService;
    /**
     * These service references are held only so the matching stop method can call
     * stopForeground(true) and stopSelf on them. Each stop method nulls its reference afterwards,
     * so a second stop call does nothing.
     */
    private InCallService serverlessService;
    private InCallService missedCallService;
    private InCallService msgService;
    private InCallService preCallService;

    /**
     * Callers announced by push before the SDK call arrives. pushIncomingCall keeps at most one
     * exact copy of each name. hasPushIncomingCall tests exact membership, while removePushCaller
     * also drops entries that contain, or are contained in, the given name.
     */
    public final List<String> pushIncomingCallers = new ArrayList<>();
    /**
     * Caller id marked anonymous through setAnonymousCaller. onIncomingCall and handleIncomingCall
     * compare the incoming caller with it and show the unknown-caller label on a match.
     */
    private String anonymousCaller;

    /**
     * Passed to the SDK in createRtcEngine, so every call event lands here. Each callback updates
     * the shared InCallVO first and only then forwards to listeners, so listeners see the updated
     * state. Several early-return branches skip that forwarding, and onIncomingCall never
     * forwards.
     */
    private final FYRtcEventHandler eventHandler = new FYRtcEventHandler() {
        @Override
        public void onOutgoingCall(String callId, String uid, final FYSipCall appCall) {
            AppLogger.debug("---------> onOutgoingCall, callee:" + callId + ", uid:" + uid);
            InCallVO inCallVO = inCallViewModel.getCallInfo().getValue();
            // Outgoing calls use the SDK default DTMF send type, while onIncomingCall switches it
            // to "info".
            FYSipManager.getInstance().setDefalutDtmfSendType();
            if(inCallVO != null){
                if (!TextUtils.isEmpty(inCallVO.getPstnRecordRoomId())) {
                    //多人转了号码外呼，忽略生成的过程方法
                    return;
                }
                // Moves the call to the outgoing state and repaints the floating call window to
                // match.
                inCallVO.setCallState(InCallActivity.STATE_OUTGOING);
                inCallViewModel.getCallInfo().postValue(inCallVO);
                CallFloatUtil.getInstance().refreshCallState();
            }
            // Outgoing audio starts on the earpiece with audio focus held. onCallConnect and
            // onPeerCallReceived may reroute it later.
            AudioUtils.changeToReceiver();
            AudioUtils.requestAudioFocus();
            // Reached only when the call is not a PSTN record-room leg, because that case returns
            // above before listeners hear of it.
            for(final FYRtcEventHandler listener : listeners){
                listener.onOutgoingCall(callId, uid, appCall);
            }
        }

        @Override
        public void onCallConnect(final FYSipCall appCall) {
            AppLogger.debug("---------> onCallConnect");
            InCallVO inCallVO = inCallViewModel.getCallInfo().getValue();
            SmsCallVO smsCallVO = inCallViewModel.getSmsCallInfo().getValue();
            AppLogger.debug("---------> onCallConnect, smsCallVO: " + smsCallVO);
            // Calls whose SMS call info number starts with "+1099" are not treated as normal
            // connects. The SMS state becomes 7 and the call is ended one second later, and no
            // listener is told about the connect.
            if(smsCallVO != null && !TextUtils.isEmpty(smsCallVO.getNumber()) && smsCallVO.getNumber().startsWith("+1099")){
                smsCallVO.setCallState(7);
                inCallViewModel.getSmsCallInfo().setValue(smsCallVO);
                // The 1000 ms delay lets observers of the SMS call info see state 7 before endCall
                // tears the call down.
                TkMobUtils.runDelayed(new Runnable() {
                    @Override
                    public void run() {
                        endCall();
                    }
                }, 1000);
            }else {
                // For a PSTN record-room leg, the speaker choice stored in getSIsSpeaker is
                // reapplied (null counts as off). The room is then marked running, and the method
                // returns without setting a start time or notifying listeners.
                if (inCallVO != null && !TextUtils.isEmpty(inCallVO.getPstnRecordRoomId())) {
                    //多人转了号码外呼，忽略生成的过程方法
                    if (inCallViewModel.getSIsSpeaker().getValue() != null && inCallViewModel.getSIsSpeaker().getValue()) {
                        AudioUtils.changeToSpeaker();
                    } else {
                        AudioUtils.changeToReceiver();
                    }
                    inCallVO.setCallState(CallState.ROOM_RUNNING);
                    inCallViewModel.getCallInfo().postValue(inCallVO);
                    return;
                }
                // A normal connect always starts on the earpiece, even if onIncomingCall had
                // switched to the speaker while ringing.
                AudioUtils.changeToReceiver();
                if (inCallVO != null) {
                    inCallVO.setCallState(InCallActivity.STATE_RUNNING);
                    // The start time is set on every non-room connect. A chat room that already
                    // has a record id keeps its earlier start time, so its duration counts from
                    // the first connect.
                    if (!inCallVO.isChatRoom() || inCallViewModel.getSIsChatRoomRecordId().getValue() == null) {
                        inCallVO.setStartTime(System.currentTimeMillis());
                    }
                    inCallViewModel.getCallInfo().postValue(inCallVO);
                    CallFloatUtil.getInstance().refreshCallState();
                    // On an incoming chat-room call, the caller is told of the connect by a
                    // command message that carries the local connect time.
                    if (inCallVO.isIncomingCall() && inCallVO.isChatRoom()) {
                        EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
                        EMCmdMessageBody body = new EMCmdMessageBody("emChatRoomConnected");
                        cmdMsg.setBody(body);
                        cmdMsg.setTo(inCallVO.getUserId());
                        cmdMsg.setAttribute(EaseIM.MSG_ROOM_TIME, System.currentTimeMillis());
                        cmdMsg.setAttribute("emChatRoomConnected", true);
                        EMClient.getInstance().chatManager().sendMessage(cmdMsg);
                    }
                }
                // The global call state goes to connected only after the view model is updated,
                // and before listeners are notified.
                CallState.changeToConnect();
                for (final FYRtcEventHandler listener : listeners) {
                    listener.onCallConnect(appCall);
                }
            }
        }

        @Override
        public void onCallEnd(FYSipCall appCall) {
            InCallVO inCallVO = inCallViewModel.getCallInfo().getValue();
            AppLogger.debug("---------> onCallEnd: " + inCallViewModel.isSwitchPstnCall());
            AppLogger.debug("---------> onCallEnd: " + inCallViewModel.getSIsChatRoomRecordId().getValue());
            SmsCallVO smsCallVO = inCallViewModel.getSmsCallInfo().getValue();
            // When SMS call info exists, only its state changes, to 8. No teardown, no call record
            // and no listener notification happen in that branch.
            if(smsCallVO != null){
                smsCallVO.setCallState(8);
                inCallViewModel.getSmsCallInfo().setValue(smsCallVO);
            }else {
                if (inCallVO != null && inCallVO.isChatRoom() && inCallViewModel.getSIsChatRoomRecordId().getValue() != null) {
                    //不在录音中结束录音
                    inCallVO.setCallState(CallState.ROOM_RUNNING);
                    inCallViewModel.getCallInfo().postValue(inCallVO);
                    return;
                }
                // A PSTN record-room leg that ends before the user hung up, and before the room is
                // running, is only marked ended. No call record is written and the state is not
                // reset.
                if (inCallVO != null && !inCallVO.isHangUp() && !TextUtils.isEmpty(inCallVO.getPstnRecordRoomId()) && inCallVO.getCallState() != CallState.ROOM_RUNNING) {
                    //多人转了号码外呼，忽略生成的过程方法
                    inCallVO.setCallState(InCallActivity.STATE_ENDED);
                    inCallViewModel.getCallInfo().postValue(inCallVO);
                    return;
                }
                // Mirrors the connect message in onCallConnect, so the chat-room peer learns that
                // this side left.
                if (inCallVO != null && inCallVO.isIncomingCall() && inCallVO.isChatRoom()) {
                    EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
                    EMCmdMessageBody body = new EMCmdMessageBody("emChatRoomDisConnected");
                    cmdMsg.setBody(body);
                    cmdMsg.setTo(inCallVO.getUserId());
                    cmdMsg.setAttribute(EaseIM.MSG_ROOM_TIME, System.currentTimeMillis());
                    cmdMsg.setAttribute("emChatRoomDisConnected", true);
                    EMClient.getInstance().chatManager().sendMessage(cmdMsg);
                }
                // While the call is switching to PSTN, this whole teardown is skipped so the call
                // info survives into the next leg.
                if (inCallVO != null && !inCallViewModel.isSwitchPstnCall()) {
                    // A start time above zero means the call connected, so the hang-up sound only
                    // plays for calls that were answered.
                    if (inCallVO.getStartTime() > 0) {
                        RingingUtils.getInstance().playHangupSound();
                    }
                    stopForegroundService();
                    // recordCallResult must run before resetCallState, because it reads the call
                    // info that resetCallState posts as null. -1111 stands for a normal end. In
                    // recordCallResult only the declined, busy and 300016 checks look at the code.
                    recordCallResult(-1111);
                    inCallVO.setCallState(InCallActivity.STATE_ENDED);
                    inCallVO.setPstnRecordRoomId("");
                    // setValue is used here, not postValue, so the ended state is visible at once
                    // to the CallFloatUtil refresh on the next line.
                    inCallViewModel.getCallInfo().setValue(inCallVO);
                    CallFloatUtil.getInstance().refreshCallState();
                    // The state is already ended at this point, so resetCallState does not call
                    // endCall again.
                    resetCallState();
                }
                CallState.changeToIdle();
                for (final FYRtcEventHandler listener : listeners) {
                    listener.onCallEnd(appCall);
                }
            }

        }

        @Override
        public void onCallRelease(FYSipCall appCall) {
            AppLogger.debug("---------> onCallRelease");
            InCallVO inCallVO = inCallViewModel.getCallInfo().getValue();
            if (inCallVO != null && inCallVO.isChatRoom() && inCallViewModel.getSIsChatRoomRecordId().getValue() != null) {
                //不在录音中结束录音
                return;
            }
            if (inCallVO != null && !TextUtils.isEmpty(inCallVO.getPstnRecordRoomId())) {
                //多人转了号码外呼，忽略生成的过程方法
                return;
            }
            // State 6 is posted before any reset, so observers see it before the call info is
            // cleared.
            if(inCallVO != null){
                inCallVO.setCallState(6);
                inCallViewModel.getCallInfo().postValue(inCallVO);
            }
            // During a switch to PSTN the call info is kept, the same as in onCallEnd.
            if(!inCallViewModel.isSwitchPstnCall()){
                AppLogger.debug("---------> onCallRelease postValue(null)");
                resetCallState();
            }
            CallState.changeToIdle();
            for (final FYRtcEventHandler listener : listeners) {
                listener.onCallRelease(appCall);
            }
        }

        @Override
        public void onDtmfReceived(char dtmfCode) {
            AppLogger.info("---------> App Dtmf Received:" + dtmfCode);
            for (final FYRtcEventHandler listener : listeners) {
                listener.onDtmfReceived(dtmfCode);
            }
        }

        @Override
        public void onError(FYError fyError) {
            AppLogger.debug("---------> onError=" + fyError);
            InCallVO inCallVO = inCallViewModel.getCallInfo().getValue();
            int errCode = fyError.code;
            // Busy and error 300016 both clear the switch-to-PSTN flag, so the teardown check
            // below can apply to them.
            if (FYErrorCode.CALL_BUSY_HERE == errCode) {
                //busy
                inCallViewModel.getMSwitchPstnCall().setValue(false);
            }else if(300016 == errCode){
                inCallViewModel.getMSwitchPstnCall().setValue(false);
            }
            // Teardown runs only when the switch flag holds an explicit false. A null flag skips
            // it, but listeners are still notified below.
            if (inCallViewModel.getMSwitchPstnCall().getValue() != null && !inCallViewModel.getMSwitchPstnCall().getValue()) {
                // A call the user already hung up is not reported a second time. Any code that
                // isRecoverableError accepts records the result with that code and marks the call
                // as errored.
                if (isRecoverableError(fyError.code) && inCallVO != null && !inCallVO.isHangUp()) {
                    stopForegroundService();
                    recordCallResult(fyError.code);
                    inCallVO.setCallState(InCallActivity.STATE_ERROR);
                    inCallViewModel.getCallInfo().setValue(inCallVO);
                    CallFloatUtil.getInstance().refreshCallState();
                    // The error dialog is shown only when InCallActivity is currently tracked by
                    // the lifecycle manager. The text comes from getErrorMessage.
                    InCallActivity inCallActivity = (InCallActivity) AppLifecycleManager.getInstance().findActivity(InCallActivity.class);
                    if (inCallActivity != null) {
                        inCallActivity.showNative(CallManager.getErrorMessage(App.instance(), fyError.code), "-1");
                    }
                    resetCallState();
                }
            }
            for (final FYRtcEventHandler listener : listeners) {
                listener.onError(fyError);
            }
        }

        @Override
        public void onIncomingCall(String sipCaller, FYSipCall appCall) {
            // A null SIP caller is ignored, and no state changes.
            if(sipCaller == null){
                return;
            }
            FYSipManager.getInstance().setDtmfSendType("info");
            AppLogger.debug("onSdkIncomingCall caller: " + sipCaller + " appCallId:" + appCall.toString());
            String caller;
            String calleeNumber = null;
            // Callers that start with "TK", or that contain no "to", are used as they are.
            // Otherwise the string is split on "to": for "from123to456" the caller becomes "123"
            // and the callee number becomes "+456".
            if(sipCaller.startsWith("TK") || !sipCaller.contains("to")){
                caller = sipCaller;
            }else {
                String[] split = sipCaller.split("to");
                caller = split[0].replaceAll("from", "");
                calleeNumber = split[1];
                if(!calleeNumber.startsWith("+")){
                    calleeNumber = "+" + calleeNumber;
                }
            }
            // The SDK call has now arrived, so any push record for this caller, or for ids
            // overlapping it, is dropped.
            CallManager.getInstance().removePushCaller(caller);
            AudioUtils.requestAudioFocus();
            // While ringing, audio goes to the speaker. onCallConnect switches it back to the
            // earpiece.
            AudioUtils.changeToSpeaker();
            InCallVM inCallVM = App.instance().getAppViewModelProvider().get(InCallVM.class);
            InCallVO inCallVO = inCallVM.getCallInfo().getValue();
            String finalCalleeNumber = calleeNumber;
            // The callee number parsed from the SIP string is stored as the second number, or null
            // when none was found. recordCallResult later logs it with PSTN calls.
            inCallVM.getSecondNumber().postValue(finalCalleeNumber);
            // If no push created call info first, the call is built from scratch. Otherwise the
            // existing push-created info is reconciled with the real caller below.
            if (inCallVO == null) {
                AppLogger.debug("onSdkIncomingCall local call vo is null create new vo ");
                handleIncomingCall(caller, true);
            } else {
                AppLogger.debug("onSdkIncomingCall has local call vo : " + caller);
                inCallVO.setCallState(InCallActivity.STATE_INCOMING);
                if(caller.startsWith("TK")){
                    // An IM caller that matches anonymousCaller skips the name lookup and is shown
                    // as unknown in the else branch.
                    if(TextUtils.isEmpty(anonymousCaller) || !TextUtils.equals(caller, anonymousCaller)){
                        String userName = caller.toLowerCase(Locale.ROOT);
                        String localName = DatabaseManager.getInstance(App.instance()).getLocalName(userName);
                        UserDao userDao = DatabaseManager.getInstance(App.instance()).getUserDao();
                        EaseUser user = null;
                        if(userDao != null){
                            user = userDao.getUserByName(userName);
                        }
                        if(user != null && TextUtils.isEmpty(localName)){
                            localName = user.getNickname();
                        }
                        // The push and the SDK refer to the same IM user, so the existing info is
                        // only re-posted.
                        if(TextUtils.equals(userName, inCallVO.getUserId())){
                            AppLogger.debug("onSdkIncomingCall push and sdk has same callee");
                            inCallVM.getCallInfo().postValue(inCallVO);
                            updateForegroundNotification(inCallVO);
                            return;
                        }else {
                            AppLogger.debug("onSdkIncomingCall push and sdk has different callee ");
                            // The name lookup order matches handleIncomingCall: local name, then
                            // the stored user's nickname, then the contact name for the user's
                            // display phone, then the phone itself, and finally the unknown label.
                            if(!TextUtils.isEmpty(localName)){
                                AppLogger.debug("onSdkIncomingCall update local vo im userName: " + userName);
                                AppLogger.debug("onSdkIncomingCall update local vo im nickName: " + localName);
                                inCallVO.setUserId(userName);
                                inCallVO.setDisPlayName(localName);
                                inCallVO.setNumber(null);
                                inCallVM.getCallInfo().postValue(inCallVO);
                                updateForegroundNotification(inCallVO);
                                return;
                            }else {
                                String displayPhone = DatabaseManager.getInstance(App.instance()).getUserDisplayPhone(userName);
                                if(!TextUtils.isEmpty(displayPhone)){
                                    ContactsDao contactsDao = ContactsDao.getInstance(getContext());
                                    String nickname = contactsDao.getDisplayName(displayPhone);
                                    if(TextUtils.isEmpty(nickname)){
                                        nickname = displayPhone;
                                    }
                                    AppLogger.debug("onSdkIncomingCall update local vo contact displayPhone: " + displayPhone);
                                    AppLogger.debug("onSdkIncomingCall update local vo contact nickName: " + localName);
                                    inCallVO.setUserId(userName);
                                    inCallVO.setDisPlayName(nickname);
                                    inCallVO.setNumber(displayPhone);
                                    inCallVM.getCallInfo().postValue(inCallVO);
                                    updateForegroundNotification(inCallVO);
                                    return;
                                }else {
                                    AppLogger.debug("onSdkIncomingCall update anonymous vo");
                                    inCallVO.setUserId(null);
                                    inCallVO.setDisPlayName(getContext().getString(R.string.unknown));
                                    inCallVO.setNumber(null);
                                    inCallVM.getCallInfo().postValue(inCallVO);
                                    updateForegroundNotification(inCallVO);
                                }
                            }
                        }
                    }else {
                        //push call 匿名来电
                        AppLogger.debug("onSdkIncomingCall update anonymous vo");
                        inCallVO.setUserId(null);
                        inCallVO.setDisPlayName(getContext().getString(R.string.unknown));
                        inCallVO.setNumber(null);
                        inCallVM.getCallInfo().postValue(inCallVO);
                        updateForegroundNotification(inCallVO);
                    }
                }else {
                    // A non-IM caller equal to anonymousCaller is taken as the call the push
                    // already announced, so nothing is changed.
                    if(TextUtils.equals(caller, anonymousCaller)){
                        AppLogger.debug("onSdkIncomingCall push and sdk has same callee");
                        inCallVM.getCallInfo().postValue(inCallVO);
                        updateForegroundNotification(inCallVO);
                        return;
                    }else {
                        // The caller is treated as a phone number if it starts with "+", or if it
                        // is all digits without a leading 0. Anything else is shown as unknown.
                        if((caller.startsWith("+") || (!caller.startsWith("0") && caller.matches("[0-9]+")))){
                            String number = inCallVO.getNumber();
                            // A substring match in either direction counts as the same number, so
                            // "+15551234" and "5551234" match and the push-created display is
                            // kept.
                            if(number != null && (number.contains(caller) || caller.contains(number))){
                                AppLogger.debug("onSdkIncomingCall push call and sdk call is same");
                            }else {
                                String currnetCountryCode = AppConfig.getInstance().getCountryCode();
                                // Bare digits are formatted as an international number with the
                                // configured country code before the contact lookup. The formatted
                                // number is stored, and it is also the fallback name when no
                                // contact matches.
                                String newPhone = PhoneNumberFormatter.formatInternational(caller, currnetCountryCode);
                                String nickName = ContactsDao.getInstance(getContext()).getDisplayName(newPhone);
                                if(TextUtils.isEmpty(nickName)){
                                    nickName = newPhone;
                                }
                                AppLogger.debug("onSdkIncomingCall update local vo contact number: " + newPhone);
                                AppLogger.debug("onSdkIncomingCall update local vo contact nickName: " + nickName);
                                inCallVO.setUserId(null);
                                inCallVO.setDisPlayName(nickName);
                                inCallVO.setNumber(newPhone);
                            }
                        }else {
                            //push call 匿名来电
                            AppLogger.debug("onSdkIncomingCall update anonymous vo");
                            inCallVO.setUserId(null);
                            inCallVO.setDisPlayName(getContext().getString(R.string.unknown));
                            inCallVO.setNumber(null);
                        }
                        inCallVM.getCallInfo().postValue(inCallVO);
                        updateForegroundNotification(inCallVO);
                    }
                }
            }
            // Cleared only when no branch above returned early. After an early return the value
            // stays set for the next incoming call.
            anonymousCaller = null;
        }

        @Override
        public void onPeerCallReceived() {
            AppLogger.info("---------> App onPeerCallReceived");
            // A connected Bluetooth device takes the audio as soon as the peer starts ringing.
            if (AudioUtils.isBluetoothConnected()) {
                AudioUtils.changeToHeadset();
            }
            InCallVO inCallVO = inCallViewModel.getCallInfo().getValue();
            if (inCallVO != null) {
                inCallVO.setCallState(InCallActivity.STATE_RINGING);
                // Once the peer is ringing the call is no longer switching to PSTN, so onError and
                // onCallEnd will tear it down normally.
                inCallViewModel.getMSwitchPstnCall().setValue(false);
                inCallViewModel.getCallInfo().setValue(inCallVO);
            }
            for (final FYRtcEventHandler listener : listeners) {
                listener.onPeerCallReceived();
            }
        }
    };

    /**
     * Extra handlers, notified in registration order. addEventHandler does not check for
     * duplicates, so the same handler added twice is called twice.
     */
    private final ArrayList<FYRtcEventHandler> listeners = new ArrayList<>();
    /**
     * Posts work to the main looper for postOnMainThread.
     */
    private final CallHandler handler = new CallHandler(this);
    /**
     * Receives the push-related calls that pushIncomingCall, clearPushCallState and
     * dismissPushCall pass on.
     */
    private CallPushHandler pushManager;
    /**
     * Shared with the call UI, because it comes from the app-level view-model provider.
     */
    private InCallVM inCallViewModel;

    private CallManager(){
        pushManager = new CallPushHandler();
        inCallViewModel = App.instance().getAppViewModelProvider().get(InCallVM.class);
    }

    public static CallManager getInstance(){
        if (instance == null) {
            instance = new CallManager();
        }
        return instance;
    }

    /**
     * Maps SDK error codes to the text shown in the error dialog. Any code not listed falls back
     * to call_error_default.
     */
    public static String getErrorMessage(Context ctx, int errCode){
        switch (errCode) {
            case FYErrorCode.CALL_NOT_ONLINE:
                return ctx.getString(R.string.call_error_not_online);

            case FYErrorCode.CALL_REQUEST_TIMEOUT:
                return ctx.getString(R.string.call_error_timeout);

            case FYErrorCode.CALL_DECLINED:
                return ctx.getString(R.string.call_error_reject);

            case FYErrorCode.CALL_TEMPORARILY_UNAVAILABLE:
                return ctx.getString(R.string.call_error_temporarily_unavailable);

            case FYErrorCode.CALL_FORBIDDEN:
                return ctx.getString(R.string.call_error_forbidden);

            case FYErrorCode.CALL_INTERVAL_TOO_BRIEF:
                return ctx.getString(R.string.call_error_interval_too_brief);

            case FYErrorCode.CALL_BUSY_HERE:
                return ctx.getString(R.string.call_error_busy_here);

            case FYErrorCode.CALL_NO_ANSWER:
                return ctx.getString(R.string.call_error_no_answer);

            case FYErrorCode.CALL_NOT_FOUND:
                return ctx.getString(R.string.call_error_sip_not_found);
            // This case returns a fixed English string rather than a string resource.
            case 300016:
                return "Network Error";
        }
        return ctx.getString(R.string.call_error_default);
    }

    /**
     * Builds a JSON object with one key, appCallId, whose value is the four-digit year, the month
     * padded to two digits, and a random UUID with its hyphens removed. Calendar.MONTH counts from
     * zero, so 1 is added: a zero-based month of 2 becomes "03", and 10 becomes "11".
     */
    public static String generateAppCallId() {
        Calendar cal = Calendar.getInstance();
        StringBuilder sb = new StringBuilder();
        int month = cal.get(Calendar.MONTH) + 1;
        JSONObject appCallIdJson = new JSONObject();
        try {
            appCallIdJson.put("appCallId", sb.append(cal.get(Calendar.YEAR)).append((month < 10) ? ("0" + month) : month).append(UUID.randomUUID().toString().replace("-", "")).toString());
            return appCallIdJson.toString();
        } catch (JSONException e) {
            // On a JSON failure the caller gets an empty string, not a JSON object.
            return "";
        }
    }

    private Context getContext(){
        return App.instance();
    }

    /**
     * Handler for the VPN warning's cancel button. It starts the same outgoing call with the
     * display name already resolved.
     */
    private void startCallWithoutVpn(Context ctx,  String nickName, String number, DialogInterface dialog, int which){
        startInCallWithPermission(ctx, null, nickName, number, 2, false, false);
    }

    /**
     * Opens the system VPN settings. If no activity can handle the intent, the exception is logged
     * and nothing else happens.
     */
    private static void openVpnSettings(Context context, DialogInterface dialog, int which) {
        try {
            CallManager.safeStartActivity(context, new Intent("android.net.vpn.SETTINGS"));
        } catch (Exception e) {
            AppLogger.error("has no vpn set " + e.getMessage());
        }
    }

    /**
     * Tells the callee, by a command message stamped with the send time, that an outgoing call to
     * them went unanswered.
     */
    private void sendMissCallMessage(String toId){
        EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
        EMCmdMessageBody cmdBody = new EMCmdMessageBody("missCall");
        cmdMsg.setBody(cmdBody);
        cmdMsg.setTo(toId);
        cmdMsg.setAttribute(EaseIM.MSG_TIME, System.currentTimeMillis());
        cmdMsg.setAttribute("missCall", true);
        EMClient.getInstance().chatManager().sendMessage(cmdMsg);
        AppLogger.debug("sendMissCallMsg cmdMsg: " + cmdMsg);
    }

    /**
     * Opens InCallActivity only once RECORD_AUDIO is granted. If it is missing, the permission is
     * asked for from the top activity, and the screen opens on grant.
     */
    private void startInCallWithPermission(Context ctx, String userName, String nickName, String number, int outgoing, boolean incomingCall, boolean isImUser) {
        if (XXPermissions.isGranted(ctx, Manifest.permission.RECORD_AUDIO)) {
            InCallActivity.startInCallActivity(ctx, userName, nickName, number, outgoing, incomingCall, isImUser, false);
        }else {
            Activity topActivity = AppLifecycleManager.getInstance().getTopActivity();
            // Without a top activity no permission dialog can be shown, so the call is dropped
            // with a toast and the call state is left as it is.
            if(topActivity == null){
                ToastUtils.showResId(R.string.required_permissions_mic);
                return;
            }
            XXPermissions.with(topActivity).permission(
                    Manifest.permission.RECORD_AUDIO
            ).request(new OnPermissionCallback() {
                @Override
                public void onGranted(List<String> permissions, boolean all) {
                    InCallActivity.startInCallActivity(ctx, userName, nickName, number, outgoing, incomingCall, isImUser, false);
                }

                @Override
                public void onDenied(final List<String> permissions, final boolean never) {
                    OnPermissionCallback.super.onDenied(permissions, never);
                    // On denial the call info is cleared, so no call is left half started.
                    resetCallState();
                    ToastUtils.showResId(R.string.required_permissions_mic);
                }
            });
        }
    }

    /**
     * Records a caller announced by push and hands the missed-call timing to CallPushHandler.
     */
    public void pushIncomingCall(final String callee, final String nickName, final String number, final boolean isImCall, String roomId){
        // Removing before adding keeps a single copy at the end: ["a","b"] with "a" pushed again
        // becomes ["b","a"].
        pushIncomingCallers.remove(callee); // 去除重复
        pushIncomingCallers.add(callee);
        pushManager.scheduleMissedCall(isImCall, callee, nickName, number, roomId);
    }

    public void addEventHandler(FYRtcEventHandler handler){
        listeners.add(handler);
    }

    /**
     * Clears all call-related view-model state and returns audio to normal. A call still running,
     * peer or room, is ended first through endCall.
     */
    public void resetCallState() {
        if (inCallViewModel != null && inCallViewModel.getCallInfo().getValue() != null) {
            if(inCallViewModel.getCallInfo().getValue().getCallState() == InCallActivity.STATE_RUNNING
                    || inCallViewModel.getCallInfo().getValue().getCallState() == CallState.ROOM_RUNNING){
                endCall();
            }
            // Most fields are posted, but the chat-room record id and the PSTN-incoming flag use
            // setValue. Those two change at once, and on LiveData setValue must run on the main
            // thread.
            inCallViewModel.getMSendCallCmdMsgId().postValue("");
            inCallViewModel.getMAckCallCmdMsgId().postValue("");
            inCallViewModel.getCallInfo().postValue(null);
            inCallViewModel.getSecondNumber().postValue(null);
            inCallViewModel.getChatRoomGroup().postValue(null);
            inCallViewModel.getSIsChatRoomRecordId().setValue(null);
            inCallViewModel.getSIsPstnInComing().setValue(false);
            inCallViewModel.getChatRoomInCallUsers().postValue(new ArrayList<>());
            inCallViewModel.getSelectChatRoomUsers().postValue(new ArrayList<>());
            inCallViewModel.getMSwitchPstnCall().postValue(false);
            inCallViewModel.getSIsPeerCallMode().postValue(true);
            inCallViewModel.getSIsMute().postValue(false);
            inCallViewModel.getSIsSpeaker().postValue(false);
            inCallViewModel.getSIsAddChatRoomUser().postValue(false);
        }
        // The float window and audio are reset even when there is no view model or call info.
        CallFloatUtil.getInstance().refreshCallState();
        AudioUtils.abandonAudioFocus();
        AudioUtils.changeToNormal();
    }

    /**
     * Every engine created here reports to this manager's eventHandler. It is given the two key
     * values from ApiConfig.
     */
    public FYRtcEngine createRtcEngine(Context context) {
        return FYRtcEngine.create(context, ApiConfig.getDecryptedKeyB(),
                ApiConfig.getDecryptedKeyA(), eventHandler);
    }

    /**
     * Stops any ringing first, then ends the call through an engine obtained from createRtcEngine,
     * and finally stops the foreground service even if no engine was returned.
     */
    public void endCall() {
        AppLogger.debug("CallManager, endCall");
        RingingUtils.getInstance().stopRinging();
        FYRtcEngine fyRtcEngine = CallManager.getInstance().createRtcEngine(App.instance());
        AppLogger.debug("CallManager, fYRtcEngine : " + fyRtcEngine);
        if (fyRtcEngine != null) {
            fyRtcEngine.endCall();
        }
        stopForegroundService();
    }


    /**
     * Exact-match test. Unlike removePushCaller, no substring match is tried.
     */
    public boolean hasPushIncomingCall(String callee) {
        boolean uidIncomingIdx = pushIncomingCallers.contains(callee);
        AppLogger.debug("CallPushHandler, hasPushIncomingCallUserPhone: " + uidIncomingIdx);
        return uidIncomingIdx;
    }

    /**
     * Turns the current call info into a record. IM calls with a user id become a locally saved
     * chat message, and all other calls become a call-log row. Chat rooms and missing call info
     * produce nothing.
     */
    public void recordCallResult(int errorCode) {
        InCallVO inCallVO = inCallViewModel.getCallInfo().getValue();
        if (inCallVO == null) {
            return;
        }
        if(inCallVO.isChatRoom()){
            return;
        }

        boolean isImUser = inCallVO.isImUser();
        boolean incomingCall = inCallVO.isIncomingCall();
        boolean hangUp = inCallVO.isHangUp();
        String userId = inCallVO.getUserId();
        String number = inCallVO.getNumber();
        String secondNumber = inCallViewModel.getSecondNumber().getValue();
        long startTime = inCallVO.getStartTime();

        // The duration is in whole seconds and is 0 when the call never connected. A call shorter
        // than one second therefore also counts as unanswered.
        long duration = 0;
        if (startTime > 0) {
            duration = (System.currentTimeMillis() - startTime) / 1000;
        }
        if(isImUser && !TextUtils.isEmpty(userId)){
            String durationUI = null;
            if (duration > 0) {
                durationUI = DateUtil.formatHms(duration);

                List<Long> list = new ArrayList<>();
                list.add(57L);
                list.add(58L);
                list.add(59L);
                list.add(0L);
                // Durations of at least 59 s whose remainder modulo 60 is 57, 58, 59 or 0 are
                // increased by one second. For example 119 becomes 120, 120 becomes 121, and 59
                // becomes 60, while 57 stays 57 because it is under 59.
                if (duration >= 59 && list.contains(duration % 60)) {
                    duration += 1;
                    durationUI = DateUtil.formatHms(duration);
                }
            }

            String callInfo;
            // An incoming call shows its duration if it connected. Otherwise it is a missed call
            // when the user did not hang up, and a cancelled call when they did.
            if(incomingCall){
                if(!TextUtils.isEmpty(durationUI)){
                    callInfo = App.instance().getString(R.string.call_duration) + "  " + durationUI;
                }else {
                    if(!hangUp){
                        callInfo = App.instance().getString(R.string.missed_call);
                        // A missed incoming call starts the foreground call service.
                        startForegroundCallService();
                    }else {
                        callInfo = App.instance().getString(R.string.call_cancel);
                    }
                }
            }else {
                if(!TextUtils.isEmpty(durationUI)){
                    callInfo = App.instance().getString(R.string.call_duration) + "  " + durationUI;
                }else {
                    // The peer gets the missCall command only if the call never reached the
                    // ringing state.
                    if(inCallVO.getCallState() != InCallActivity.STATE_RINGING){
                        sendMissCallMessage(userId);
                    }
                    if(!hangUp){
                        // Decline and busy get their own labels. Any other unanswered outgoing
                        // call reads as no response, or as cancelled if it was already ringing.
                        if(FYErrorCode.CALL_DECLINED == errorCode){
                            callInfo = App.instance().getString(R.string.call_declined);
                        }else if(FYErrorCode.CALL_BUSY_HERE == errorCode){
                            callInfo = App.instance().getString(R.string.call_busy);
                        }else {
                            if (inCallVO.getCallState() != InCallActivity.STATE_RINGING) {
                                callInfo = App.instance().getString(R.string.call_no_response);
                            } else {
                                callInfo = App.instance().getString(R.string.call_cancel);
                            }
                        }
                    }else {
                        callInfo = App.instance().getString(R.string.call_cancel);
                    }
                }
            }

            // For error 300016 no chat message is saved. Only a toast is shown.
            if(300016 == errorCode){
                ToastUtils.showShort("Network Error");
            }else {
                // The call counts as missed only when it was incoming, not hung up, and had no
                // duration.
                CallManager.getInstance().sendCallMessage(incomingCall, callInfo, userId, !hangUp && incomingCall && TextUtils.isEmpty(durationUI));
            }
        }else {
            //PSTN
            int callType;
            boolean missCall = false;
            // Call-log types are 1 for an incoming call that connected or was hung up, 3 for a
            // missed incoming call, and 2 for any outgoing call.
            if(incomingCall){
                if(duration > 0 || hangUp){
                    callType = 1;
                }else {
                    callType = 3;
                    missCall = true;
                }
            }else {
                callType = 2;
            }
            MessageStore messageStore = MessageStore.getInstance(App.instance());
            // The second number is whatever onIncomingCall stored, and may be null.
            messageStore.insertCallLog(number, secondNumber, callType, duration);
            App.sendCallLogChangeBroadcast();
            // Only missed calls raise the new-missed-call flag and start the foreground service.
            if(missCall){
                AppConfig.getInstance().setNewMissCall(true);
                startForegroundCallService();
            }
        }
    }

    /**
     * Resolves the caller's display name and number, then opens the incoming-call screen with
     * direction 1 for SDK calls and 10 otherwise.
     */
    public void handleIncomingCall(String caller, boolean isSdkInComing) {
        int callDirection = isSdkInComing ? 1 : 10;
        CallFloatUtil.getInstance().refreshCallState();
        AppLogger.debug("inComingCall caller: " + caller);
        AppLogger.debug("inComingCall isSdkInComing: " + isSdkInComing);
        // Callers starting with "TK" are looked up as IM users under the lower-cased id. The
        // lookup falls back from local name, to stored nickname, to contact or display phone, to
        // the unknown label.
        if(caller.startsWith("TK")){
            if(TextUtils.isEmpty(anonymousCaller) || !TextUtils.equals(caller, anonymousCaller)){
                String userName = caller.toLowerCase(Locale.ROOT);
                String nickName = DatabaseManager.getInstance(App.instance()).getLocalName(userName);
                UserDao userDao = DatabaseManager.getInstance(App.instance()).getUserDao();
                EaseUser user = null;
                if(userDao != null){
                    user = userDao.getUserByName(userName);
                }
                if(user != null && TextUtils.isEmpty(nickName)){
                    nickName = user.getNickname();
                }
                AppLogger.debug("inComingCall nickName: " + nickName);
                if(!TextUtils.isEmpty(nickName)){
                    // Only this branch opens the screen as an IM user. The display-phone and
                    // unknown branches pass false.
                    startInCallWithPermission(getContext(), userName, nickName, null, callDirection, true, true);
                }else {
                    String displayPhone = DatabaseManager.getInstance(App.instance()).getUserDisplayPhone(userName);
                    if(!TextUtils.isEmpty(displayPhone)){
                        ContactsDao contactsDao = ContactsDao.getInstance(getContext());
                        String nickname = contactsDao.getDisplayName(displayPhone);
                        if(TextUtils.isEmpty(nickname)){
                            nickname = displayPhone;
                        }
                        startInCallWithPermission(getContext(), userName, nickname, displayPhone, callDirection, true, false);
                    }else {
                        startInCallWithPermission(getContext(), null, getContext().getString(R.string.unknown), null, callDirection, true, false);
                    }
                }
            }else {
                startInCallWithPermission(getContext(), null, getContext().getString(R.string.unknown), null, callDirection, true, false);
            }
        }else {
            String displayNumber = null;
            String displayName = null;

            // A "+" followed only by digits is looked up as it is. Bare digits without a leading 0
            // are first formatted as an international number. Any other caller leaves both the
            // name and the number null.
            if(caller.startsWith("+") && caller.replace("+","").matches("[0-9]+")){
                ContactsDao contactsDao = ContactsDao.getInstance(getContext());
                displayName = contactsDao.getDisplayName(caller);
                displayNumber = caller;
            }else {
                if(!caller.startsWith("0")
                        && caller.matches("[0-9]+")){
                    String newPhone = PhoneNumberFormatter.formatInternational(caller, AppConfig.getInstance().getCountryCode());
                    displayNumber = newPhone;
                    ContactsDao contactsDao = ContactsDao.getInstance(getContext());
                    displayName = contactsDao.getDisplayName(newPhone);
                }
            }
            AppLogger.debug("inComingCall number: " + displayNumber);
            AppLogger.debug("inComingCall nickName: " + displayName);
            startInCallWithPermission(getContext(), null, displayName, displayNumber, callDirection, true, false);
        }
    }

    /**
     * Saves the call message locally through saveCallMessage with msgTime 0, so the message keeps
     * its default time.
     */
    public void sendCallMessage(boolean isInComingCall, String content, String toId, boolean isMissCall){
        saveCallMessage(isInComingCall, content, toId, isMissCall, 0);
    }

    /**
     * Builds a text message marked as a received, successful and unread voice-call record and
     * stores it in the local chat database. It is not sent over the network.
     */
    public void saveCallMessage(boolean isInComingCall, String content, String toId, boolean isMissCall, long msgTime){
        EMMessage message;
        // create a EMMessage object
        message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        //add message body
        EMTextMessageBody body = new EMTextMessageBody(content);
        message.addBody(body);
        // Each saved record gets a fresh UUID, so repeated calls never overwrite earlier records.
        message.setMsgId(UUID.randomUUID().toString());
        // A msgTime of 0 or less keeps the time the message was created with.
        if(msgTime > 0){
            message.setMsgTime(msgTime);
        }
        message.setAttribute("msgType", "VoiceCall");
        message.setAttribute("isMissCall", isMissCall);
        message.setStatus(EMMessage.Status.SUCCESS);
        message.setUnread(true);
        message.setTo(toId);
        // For incoming calls the peer is both sender and target, so the record appears in the
        // peer's conversation as a received message.
        if(isInComingCall){
            message.setFrom(toId);
            message.setDirection(EMMessage.Direct.RECEIVE);
        }else {
            message.setFrom(EMClient.getInstance().getCurrentUser());
            message.setDirection(EMMessage.Direct.SEND);
        }
        //save message locally
        EMClient.getInstance().chatManager().saveMessage(message);
        // Observers of the "message_change" bus key refresh their conversation lists after the
        // save.
        EaseEvent messageChangeEvent = EaseEvent.create("message_auto_accept", EaseEvent.TYPE.MESSAGE);
        LiveDataBus.getInstance().getLiveData("message_change").postValue(messageChangeEvent);
    }

    public void removeEventHandler(FYRtcEventHandler listener){
        listeners.remove(listener);
    }

    public void clearPushCallState() {
        pushManager.removeRoomCallMessage();
    }

    /**
     * First removes the exact name, then any entry that contains it or is contained in it. With
     * "123" removed, "+123" and "12" are also dropped.
     */
    public void removePushCaller(String userName){
        pushIncomingCallers.remove(userName);
        Iterator<String> iterator = pushIncomingCallers.iterator();
        while (iterator.hasNext()) {
            String callId = iterator.next();
            if (callId.contains(userName) || userName.contains(callId)) {
                iterator.remove();
            }
        }
    }

    /**
     * Passes the call id on to CallPushHandler.scheduleRoomCall.
     */
    public void dismissPushCall(String callId) {
        pushManager.scheduleRoomCall(callId);
    }

    /**
     * Runs the task on the main looper through CallHandler.
     */
    public void postOnMainThread(Runnable task) {
        handler.post(task);
    }

    public void setAnonymousCaller(String anonymousCaller) {
        this.anonymousCaller = anonymousCaller;
    }

    /**
     * stopForeground(true) also removes the notification. The reference is cleared even when it
     * was already null.
     */
    public void stopForegroundService(){
        if(foregroundService != null){
            foregroundService.stopForeground(true);
            foregroundService.stopSelf();
        }
        foregroundService = null;
    }

    public void setPreCallService(InCallService incomingPreCallService) {
        preCallService = incomingPreCallService;
    }

    public void setForegroundService(InCallService incomingForegroundService) {
        foregroundService = incomingForegroundService;
    }

    public void setMissedCallService(InCallService missedCallService) {
        this.missedCallService = missedCallService;
    }

    public void setMsgService(InCallService incomingMsgService) {
        msgService = incomingMsgService;
    }

    public void setServerlessService(InCallService mServerlessCommunicationService) {
        serverlessService = mServerlessCommunicationService;
    }

    /**
     * Same as startCallOutgoing with the VPN check enabled.
     */
    public void startCall(final Context ctx, final String phoneNumber) {
        startCallOutgoing(ctx, phoneNumber, true);
    }

    /**
     * Starts an outgoing IM call. When no phone number is given, the number shown is a fixed
     * prefix plus the last four characters of the uid, and the uid must then be at least four
     * characters long.
     */
    public void startImOutgoingCall(Context ctx,  String uid, String nickName, String phoneNumbers) {
        String number;
        if(TextUtils.isEmpty(phoneNumbers)){
            int size = uid.length();
            number = "ToTalk-" + uid.substring(size - 4, size);
        }else {
            number = phoneNumbers;
        }
        String newNickName;
        // An empty nickname falls back to the number, so the call screen always has a name to
        // show.
        if(TextUtils.isEmpty(nickName)){
            newNickName = number;
        }else {
            newNickName = nickName;
        }
        AppLogger.debug("startImOutCall, number:" + number + "  nick:" + newNickName);
        startInCallWithPermission(ctx, uid, newNickName, number, 2, false, true);
    }

    /**
     * Checks the number and resolves its contact name, which falls back to the number itself. It
     * may show a VPN warning before calling, and places the call with direction 2 as a non-IM
     * outgoing call.
     */
    public void startCallOutgoing(final Context ctx, final String phoneNumber, boolean isCheckVpn) {
        AppLogger.debug("startCallOutgoing, number:" + phoneNumber);
        if(!AppUtils.isDialableNumber(phoneNumber)){
            ToastUtils.showResId(R.string.mobile_is_error);
            return;
        }
        ContactsDao contactsDao = ContactsDao.getInstance(ctx);
        String displayName = contactsDao.getDisplayName(phoneNumber);
        if(TextUtils.isEmpty(displayName)){
            displayName = phoneNumber;
        }
        // The warning appears only when a VPN is active, the config flag allows it, and the caller
        // asked for the check. removeShowVpn runs before the dialog is shown.
        if (ApiHelper.isVpnActive() && AppConfig.getInstance().isShowVpn() && isCheckVpn) {
            AppConfig.getInstance().removeShowVpn();
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(R.string.warning);
            builder.setCancelable(false);
            builder.setMessage(ctx.getString(R.string.vpn_note));
            // OK only opens the VPN settings and does not place the call. Cancel places the call
            // anyway.
            builder.setPositiveButton(R.string.ok, (dialog, which) -> CallManager.openVpnSettings(ctx, dialog, which));
            String newDisplayName = displayName;
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> startCallWithoutVpn(ctx, newDisplayName, phoneNumber, dialog, which));
            builder.create().show();
        }else {
            startInCallWithPermission(ctx, null, displayName, phoneNumber, 2, false, false);
        }
    }

    /**
     * Below API 26 nothing is started. From API 26 the pre-call service is stopped first, then
     * InCallService starts as a foreground service with type 2.
     */
    public void startForegroundCallService(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CallManager.getInstance().stopPreCallService();
            Intent serviceIntent = new Intent(App.instance(), InCallService.class);
            serviceIntent.putExtra("type", 2);
            App.instance().startForegroundService(serviceIntent);
        }
    }

    public void stopServerlessService() {
        if(serverlessService != null){
            serverlessService.stopForeground(true);
            serverlessService.stopSelf();
        }
        serverlessService = null;
    }

    public void stopMsgService() {
        if(msgService != null){
            msgService.stopForeground(true);
            msgService.stopSelf();
        }
        msgService = null;
    }

    public void stopMissedCallService() {
        if(missedCallService != null){
            missedCallService.stopForeground(true);
            missedCallService.stopSelf();
        }
        missedCallService = null;
    }

    public void stopPreCallService() {
        if(preCallService != null){
            preCallService.stopForeground(true);
            preCallService.stopSelf();
        }
        preCallService = null;
    }

    /**
     * Updates the text only while a foreground service is registered. The default title is
     * pre_call_incoming, an incoming peer call uses call_incoming, and an incoming room call uses
     * call_incoming with the conference label as content.
     */
    public void updateForegroundNotification(InCallVO inCallVO) {
        if(foregroundService != null && inCallVO != null){
            String title = App.instance().getString(R.string.pre_call_incoming);
            String content = inCallVO.getDisPlayName();
            if(inCallVO.getCallState() == InCallActivity.STATE_INCOMING){
                title = App.instance().getString(R.string.call_incoming);
            }else if(inCallVO.getCallState() == CallState.ROOM_INCOMING){
                title = App.instance().getString(R.string.call_incoming);
                content = App.instance().getString(R.string.conference);
            }
            foregroundService.updateNotification(title, content);
        }
    }

    /** SDK error codes after which the current call is torn down. */
    public static boolean isRecoverableError(int fyErrorCode) {
        // Both case groups return true, so only codes missing from both lists return false.
        switch (fyErrorCode) {
            case FYErrorCode.CALL_ANSWER_ERROR:
            case FYErrorCode.CALL_OUTGOING_ERROR:
            case FYErrorCode.CALL_END_ERROR:
            case 300016:
            case FYErrorCode.FETCH_CONFIG_ERROR:
            case FYErrorCode.DIAL_PEER_ERROR:
            case FYErrorCode.DIAL_PSTN_ERROR:
                return true;

            case FYErrorCode.CALL_ERROR:
            case FYErrorCode.CALL_DECLINED:
            case FYErrorCode.CALL_NOT_ONLINE:
            case FYErrorCode.CALL_NOT_FOUND:
            case FYErrorCode.CALL_REQUEST_TIMEOUT:
            case FYErrorCode.CALL_BUSY_HERE:
            case FYErrorCode.CALL_FORBIDDEN:
            case FYErrorCode.CALL_TEMPORARILY_UNAVAILABLE:
            case FYErrorCode.CALL_INTERVAL_TOO_BRIEF:
            case FYErrorCode.CALL_REQUEST_TERMINATED:
            case FYErrorCode.CALL_SERVICE_UNAVAILABLE:
            case FYErrorCode.CALL_NO_ANSWER:
                return true;
            default:
                return false;
        }
    }

    /**
     * A null intent is ignored. Otherwise the activity starts from the given context after a fixed
     * log line is written.
     */
    public static void safeStartActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }

        context.startActivity(intent);
    }

    /**
     * A main-looper handler used only to post Runnables. It holds the manager weakly so the
     * handler does not keep it alive.
     */
    private static class CallHandler extends Handler {

        private WeakReference<CallManager> outerRef;

        private CallHandler(CallManager outer) {
            super(App.instance().getMainLooper());
            outerRef = new WeakReference<>(outer);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }
}
