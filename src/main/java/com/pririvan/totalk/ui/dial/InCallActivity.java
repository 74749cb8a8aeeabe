/*
 * Runs the screen for one call whose details live in the call info of a shared view model. On
 * creation it reads that info and, for a new outgoing call, does one of three things: places a LAN
 * IP call directly, asks the backend for call authorization, or opens the pre-call dialog, whose
 * confirmation comes back through callAuth. Authorization decides between peer and PSTN dialing on
 * the RTC engine. An observer on the call info then moves the screen through its states, starts a
 * once-per-second duration tick while the call is running, and on the ended state hands over to
 * CallEndActivity. mEndShown keeps that hand-over to at most one launch, and static helpers store
 * new call info and open this page or, for an incoming call in the background, a foreground
 * service.
 */
package com.pririvan.totalk.ui.dial;

import com.beltanex.sdk.FYErrorCode;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.beltanex.base.FYSipManager;
import com.beltanex.core.FYSipCore;
import com.beltanex.sdk.FYOptionData;
import com.beltanex.sdk.FYRtcEngine;
import com.pririvan.totalk.App;
import com.pririvan.totalk.AppLifecycleManager;
import com.pririvan.totalk.R;
import com.pririvan.totalk.business.MessageNotifier;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.ObjectHttpCallback;
import com.pririvan.totalk.http.PostRequest;
import com.pririvan.totalk.service.InCallService;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.ui.dial.viewmode.InCallVM;
import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.util.AudioUtils;
import com.pririvan.totalk.util.CallFloatUtil;
import com.pririvan.totalk.util.CallManager;
import com.pririvan.totalk.util.CallState;
import com.pririvan.totalk.util.DateUtil;
import com.pririvan.totalk.util.RingingUtils;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.view.CallControlButton;
import com.pririvan.totalk.view.CheckedTextView;
import com.pririvan.totalk.view.DialpadView;
import com.pririvan.totalk.vo.CallAuthVO;
import com.pririvan.totalk.vo.DialInfoBean;
import com.pririvan.totalk.vo.InCallVO;

import java.lang.ref.WeakReference;
import java.util.TreeMap;

/**
 * In-call page of a one-to-one call: an app user (peer, or PSTN when the peer cannot be reached),
 * a phone number, or a LAN IP call. The call itself lives in InCallVM's call info; this page dials,
 * shows its state and hands the end over to CallEndActivity.
 */
public class InCallActivity extends BaseActivity implements View.OnClickListener,
        CheckedTextView.OnCheckedChangeListener, DialpadView.OnDialpadKeyListener,
        PreCallDialogFragment.CallAuthListener {

    /**
     * These are the values of InCallVO.getCallState() that initViewMode and the call-info observer
     * switch on. They are not consecutive, and any value without a case leaves the screen as it
     * is.
     */
    public static final int STATE_INCOMING = 1;
    public static final int STATE_DIAL = 2;
    public static final int STATE_OUTGOING = 3;
    public static final int STATE_RINGING = 5;
    public static final int STATE_RUNNING = 7;
    public static final int STATE_ENDED = 8;
    public static final int STATE_ERROR = 9;
    public static final int STATE_PUSH_INCOMING = 10;

    private static final int MSG_COUNT_DOWN = 1;

    /**
     * Whole seconds since the call's start time. It is recomputed from the clock on every tick
     * rather than counted, so a late or missed tick does not make the shown time drift.
     */
    private long mCallDuration = 0;
    private TextView mTextState;
    private TextView mTextDisplayName;
    private TextView mTextNumber;
    private TextView mTextDtmf;
    private View mPanelCallGoing;
    private View mPanelCallIncoming;
    private View mPanelCallControl;
    private View mPanelKeypad;
    private View mCallingMinimize;
    private CallControlButton mHangupButton;
    private boolean mDTMFToneEnabled;
    private ToneGenerator mToneGenerator;
    /**
     * Holds every DTMF key sent during this call and is shown whole in mTextDtmf. Nothing clears
     * it while the page lives.
     */
    private final StringBuilder mDtmfBuffer = new StringBuilder();
    /**
     * Guards mToneGenerator. onResume creates the generator, onPause releases and nulls it, and
     * playTone uses it, so all three go through this lock.
     */
    private final Object mToneGeneratorLock = new Object();
    /**
     * Set first thing in hangUp. It is passed to the end screen as KEY_CALL_IS_HANGUP, and it
     * makes an authorization failure that arrives after the hang-up do nothing.
     */
    private boolean mIsHangup = false;
    /**
     * Set when an end screen is launched. showNative and showCallEnd check it, so CallEndActivity
     * opens at most once, and cancel() checks it so it does not reset and exit a second time.
     */
    private boolean mEndShown = false;
    private CallUiHandler mHandler;
    private DialInfoBean mPeerDialInfo;
    private DialInfoBean mPstnDialInfo;
    /**
     * Comes from the application-wide provider, so this page, its static starters and any
     * recreated instance all share one InCallVM and its call info.
     */
    InCallVM mInCallVM = App.instance().getAppViewModelProvider().get(InCallVM.class);
    private FYRtcEngine mFYRtcEngine;

    /**
     * Asks the backend whether and how this number may be called: peer info for an app user, PSTN
     * info for a phone number. A refusal ends the page on the call-end screen with its reason.
     */
    private void callAuth(InCallVO inCallVO, boolean recordEnabled, String callee) {
        // A TreeMap keeps the security params sorted by key. The callee is the user id for an app
        // user and the rewritten number for a phone call.
        TreeMap<String, String> securityInfo = new TreeMap<>();
        securityInfo.put("accountId", AppConfig.getInstance().getAccountId());
        securityInfo.put("isRecord", recordEnabled ? "Y" : "N");
        securityInfo.put("mobileNo", callee);
        // Anonymous is "Y" only for a call to a non-app user while the VIP anonymous-telephone
        // setting is on. An app-user call always sends "N".
        securityInfo.put("isAnonymous", !inCallVO.isImUser() && AppConfig.getInstance().isVipAnonymousTelephone() ? "Y" : "N");
        PostRequest postRequest = ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getCallAuthUrl())
                .setSecurityParams(securityInfo);
        postRequest.enqueue(new ObjectHttpCallback<CallAuthVO>(CallAuthVO.class) {
            @Override
            public void onFailure2(ApiResultException e) {
                AppLogger.warn("InCallActivity, callAuth failure: " + e.getMessage());
                // A refusal that comes after the user hung up shows nothing; the page has ended.
                if (mIsHangup) {
                    return;
                }
                // Closes the pre-call dialog before the end screen opens over it.
                PreCallDialogFragment.DissDialog(getSupportFragmentManager());
                showNative(e.getMessage(), e.getErrorCode());
                CallManager.getInstance().resetCallState();
            }

            @Override
            public void onBodyParsed(CallAuthVO res) {
                PreCallDialogFragment.DissDialog(getSupportFragmentManager());
                // The call info is read again here because the user may have hung up while the
                // request was out. In that case isHangUp() leads to exit() without dialing.
                InCallVO vo = mInCallVM.getCallInfo().getValue();
                if (res == null || vo == null || vo.isHangUp()) {
                    exit();
                    return;
                }
                vo.setCallAuthVO(res);
                mPeerDialInfo = res.getDialPeerInfo();
                mPstnDialInfo = res.getDialPstnInfo();
                // Peer is used only with peer info that has minutes left; else the call goes over
                // PSTN.
                boolean isPeerCall = mPeerDialInfo != null && mPeerDialInfo.getMaxCallMinute() > 0;
                // Publishes the chosen mode on the view model so other observers of InCallVM can
                // see it.
                mInCallVM.getSIsPeerCallMode().setValue(isPeerCall);
                startCall(isPeerCall);
            }
        });
    }

    /**
     * PreCallDialogFragment calls this once the user confirms. The second number is stored on the
     * view model and given to rewriteCallee together with the E.164 callee to get the number sent
     * for authorization.
     */
    @Override
    public void callAuth(boolean recordEnabled, String e164Callee, String secondNumber) {
        InCallVO inCallVO = mInCallVM.getCallInfo().getValue();
        if (inCallVO == null) {
            exit();
            return;
        }
        mInCallVM.getSecondNumber().setValue(secondNumber);
        callAuth(inCallVO, recordEnabled, AppConfig.getInstance().rewriteCallee(secondNumber, e164Callee));
    }

    @Override
    public void callAuthError(String errorMsg, String errorCode) {
        // The pre-call check failed, so the page ends on the end screen with the error, and the
        // call state is reset.
        showNative(errorMsg, errorCode);
        CallManager.getInstance().resetCallState();
    }

    /** The pre-call check closed without a call (also after its error, when the page has ended). */
    @Override
    public void cancel() {
        // After showNative the page has already ended, so a cancel arriving then does nothing.
        if (!mEndShown) {
            CallManager.getInstance().resetCallState();
            exit();
        }
    }

    /**
     * Dials with the info saved from the authorization response. Peer mode needs mPeerDialInfo to
     * be non-null, which onBodyParsed ensures before it passes true. The state moves to outgoing
     * only after a dial was issued.
     */
    private void startCall(boolean isPeerCall) {
        String accountId = AppConfig.getInstance().getAccountId();
        if (isPeerCall) {
            mFYRtcEngine.dialPeer(mPeerDialInfo.getCallee(), accountId, toOptionData(mPeerDialInfo));
        } else if (mPstnDialInfo != null) {
            // The codec is compared ignoring case, so "OPUS" also selects Opus.
            boolean useOpus = "opus".equalsIgnoreCase(mPstnDialInfo.getCodec());
            mFYRtcEngine.dialPstn(mPstnDialInfo.getCallee(), accountId, mPstnDialInfo.getDisplay(),
                    toOptionData(mPstnDialInfo), useOpus);
        } else {
            showNative(CallManager.getErrorMessage(this, FYErrorCode.CALL_OUTGOING_ERROR), "-1");
            CallManager.getInstance().resetCallState();
            return;
        }
        CallState.changeToOutgoing();
    }

    /**
     * A LAN IP call ("ip:5070") is placed straight through the SIP core to the peer's address.
     */
    private void startIpCall(String address) {
        try {
            FYSipCore lc = FYSipManager.getLc();
            lc.inviteAddressWithParams(lc.interpretUrl("sip:" + AppConfig.getInstance().getAccountId() + "@" + address),
                    lc.createCallParams(null), "");
            CallState.changeToOutgoing();
        } catch (Exception e) {
            AppLogger.error("InCallActivity, ip call failed: " + e);
            showNative(CallManager.getErrorMessage(this, FYErrorCode.CALL_OUTGOING_ERROR), "-1");
            CallManager.getInstance().resetCallState();
        }
    }

    private static boolean isIpAddress(String number) {
        return number != null && number.matches("[0-9.]+:[0-9]+");
    }

    private FYOptionData toOptionData(DialInfoBean bean) {
        FYOptionData option = new FYOptionData();
        // The server gives minutes and the engine takes seconds.
        option.maxDuration = bean.getMaxCallMinute() * 60;
        option.isRecord = bean.isRecord();
        // With no app call id from the server, CallManager generates the data. Otherwise the id is
        // wrapped as JSON, e.g. id abc gives {"appCallId":"abc"}.
        option.data = TextUtils.isEmpty(bean.getAppCallId()) ? CallManager.generateAppCallId()
                : "{\"appCallId\":\"" + bean.getAppCallId() + "\"}";
        return option;
    }

    private void exit() {
        AppLogger.debug("===================>>> InCallActivity exit");
        // Stops the duration tick before finishing, so no queued tick writes to the page after
        // finish.
        if (mHandler != null && mHandler.hasMessages(MSG_COUNT_DOWN)) {
            mHandler.removeMessages(MSG_COUNT_DOWN);
        }
        finish();
    }

    /**
     * Ends the page on the call-end screen with the reason the call could not go on.
     *
     * @param message the reason shown
     * @param errorCode the code the end screen branches on ("-1" when none)
     */
    public void showNative(String message, String errorCode) {
        if (mEndShown) {
            return;
        }
        mEndShown = true;
        InCallVO inCallVO = mInCallVM.getCallInfo().getValue();
        Intent intent = new Intent(this, CallEndActivity.class);
        intent.putExtra(CallEndActivity.KEY_CALL_ERROR_MESSAGE, message);
        intent.putExtra(CallEndActivity.KEY_CALL_ERROR_CODE, errorCode);
        intent.putExtra(CallEndActivity.KEY_MOBILE_NO, inCallVO == null ? null : inCallVO.getNumber());
        // This path always reports a zero duration, whatever happened before.
        intent.putExtra(CallEndActivity.KEY_CALL_DURATION, 0L);
        // Tells the end screen whether the user had already hung up.
        intent.putExtra(CallEndActivity.KEY_CALL_IS_HANGUP, mIsHangup);
        startActivity(intent);
        exit();
    }

    /**
     * An outgoing phone call that ends opens the call-end screen with its duration and rate; other
     * calls just close the page.
     */
    private void showCallEnd(InCallVO inCallVO) {
        if (mEndShown) {
            return;
        }
        // Incoming calls, app-user calls and IP calls simply close the page. Only an outgoing
        // phone call gets the end screen.
        if (inCallVO == null || inCallVO.isIncomingCall() || inCallVO.isImUser() || isIpAddress(inCallVO.getNumber())) {
            exit();
            return;
        }
        mEndShown = true;
        // For example, a start time 95,000 ms before now gives 95 seconds. A start time of 0,
        // meaning the call never connected, gives 0.
        long duration = inCallVO.getStartTime() > 0 ? (System.currentTimeMillis() - inCallVO.getStartTime()) / 1000 : 0;
        Intent intent = new Intent(this, CallEndActivity.class);
        intent.putExtra(CallEndActivity.KEY_CALL_DURATION, duration);
        intent.putExtra(CallEndActivity.KEY_MOBILE_NO, inCallVO.getNumber());
        intent.putExtra(CallEndActivity.KEY_CALL_IS_HANGUP, mIsHangup);
        intent.putExtra(CallEndActivity.KEY_CALL_ERROR_MESSAGE, getString(R.string.call_ended));
        // Rate, unit and app call id are attached only when authorization returned PSTN info.
        if (mPstnDialInfo != null) {
            intent.putExtra(CallEndActivity.KEY_CALL_RATE, mPstnDialInfo.getFeeRate());
            intent.putExtra(CallEndActivity.KEY_CALL_UNIT, mPstnDialInfo.getUnit());
            intent.putExtra(CallEndActivity.KEY_CALL_ID, mPstnDialInfo.getAppCallId());
        }
        startActivity(intent);
        exit();
    }

    private void initView() {
        mTextDisplayName = findViewById(R.id.text_display_name);
        mTextNumber = findViewById(R.id.text_num);
        mTextState = findViewById(R.id.text_state);
        mTextDtmf = findViewById(R.id.text_dtmf);
        mCallingMinimize = findViewById(R.id.calling_minimize_rv);
        mPanelCallGoing = findViewById(R.id.panel_call_going);
        mPanelCallIncoming = findViewById(R.id.panel_call_incoming);
        mPanelCallControl = findViewById(R.id.panel_call_control);
        mPanelKeypad = findViewById(R.id.panel_keypad);

        mHangupButton = findViewById(R.id.ccb_hangup);
        CallControlButton ccbAnswer = findViewById(R.id.ccb_answer);
        CallControlButton ccbReject = findViewById(R.id.ccb_reject);
        CheckedTextView ctvMute = findViewById(R.id.ctv_mute);
        CheckedTextView ctvSpeaker = findViewById(R.id.ctv_speaker);
        DialpadView dialpadView = findViewById(R.id.dialpad_view);

        // Restores the mute and speaker switches from the view model, so a recreated page matches
        // the live call. A null value counts as off.
        ctvMute.setChecked(Boolean.TRUE.equals(mInCallVM.getSIsMute().getValue()));
        ctvSpeaker.setChecked(Boolean.TRUE.equals(mInCallVM.getSIsSpeaker().getValue()));

        ccbAnswer.setOnClickListener(this);
        ccbReject.setOnClickListener(this);
        mHangupButton.setOnClickListener(this);
        mCallingMinimize.setOnClickListener(this);
        findViewById(R.id.text_keypad).setOnClickListener(this);
        findViewById(R.id.text_hide).setOnClickListener(this);
        ctvMute.setOnCheckedChangeListener(this);
        ctvSpeaker.setOnCheckedChangeListener(this);
        dialpadView.setOnDialpadClickListener(this);
    }

    /**
     * The incoming panel and the two in-call panels are always shown as opposites.
     */
    private void showIncomingPanel(boolean incoming) {
        mPanelCallIncoming.setVisibility(incoming ? View.VISIBLE : View.GONE);
        mPanelCallGoing.setVisibility(incoming ? View.GONE : View.VISIBLE);
        mPanelCallControl.setVisibility(incoming ? View.GONE : View.VISIBLE);
    }

    private void initViewMode() {
        InCallVO inCallVO = mInCallVM.getCallInfo().getValue();
        // With no call info there is nothing to show, so the page closes.
        if (null == inCallVO) {
            exit();
            return;
        }
        setName(inCallVO);
        switch (inCallVO.getCallState()) {
            case STATE_DIAL:
                showIncomingPanel(false);
                mTextState.setText(R.string.waiting_call_response);
                // The state moves on at once, so a recreated page does not dial a second time.
                inCallVO.setCallState(STATE_OUTGOING);
                if (isIpAddress(inCallVO.getNumber())) {
                    startIpCall(inCallVO.getNumber());
                } else if (inCallVO.isImUser() && !TextUtils.isEmpty(inCallVO.getUserId())) {
                    callAuth(inCallVO, false, inCallVO.getUserId());
                } else {
                    // A phone number is dialled once the pre-call check (rate, balance, recording,
                    // the number shown to the callee) is confirmed.
                    PreCallDialogFragment.showDialog(getSupportFragmentManager(), inCallVO.getNumber());
                }
                break;
            case STATE_INCOMING:
            case STATE_PUSH_INCOMING:
                // A call that was already answered skips the incoming panel and shows the
                // connecting text.
                showIncomingPanel(!inCallVO.isAnswer());
                mTextState.setText(inCallVO.isAnswer() ? R.string.call_incoming_connect : R.string.call_incoming);
                // Only an SDK incoming call can be answered right now. A pushed call answered
                // earlier is answered later by the observer's STATE_INCOMING case.
                if (inCallVO.isAnswer() && inCallVO.getCallState() == STATE_INCOMING) {
                    answer();
                } else if (inCallVO.getCallState() == STATE_PUSH_INCOMING) {
                    // A pushed call opened in the foreground has no call service to ready the
                    // SDK's call; the engine ignores a second prepare while one runs.
                    mFYRtcEngine.calleePrepare(AppConfig.getInstance().getAccountId());
                }
                break;
            default:
                showIncomingPanel(false);
                break;
        }

        // LiveData delivers the current value once the page is active and then every new value,
        // for as long as this page's lifecycle allows.
        mInCallVM.getCallInfo().observe(this, new Observer<InCallVO>() {
            @Override
            public void onChanged(InCallVO callInfo) {
                if (null == callInfo) {
                    exit();
                    return;
                }
                AppLogger.debug("InCallActivity, CallState:" + callInfo);
                switch (callInfo.getCallState()) {
                    case STATE_INCOMING:
                        // The SDK's call has come in for a push call that was already answered.
                        if (callInfo.isAnswer()) {
                            answer();
                        }
                        break;
                    case STATE_OUTGOING:
                        showIncomingPanel(false);
                        break;
                    case STATE_RINGING:
                        mTextState.setText(R.string.call_ring);
                        break;
                    case STATE_RUNNING:
                        RingingUtils.getInstance().stopRinging();
                        mCallingMinimize.setVisibility(View.VISIBLE);
                        showIncomingPanel(false);
                        // Computes the duration from the stored start time, so a page opened
                        // mid-call shows the real elapsed time at once.
                        mCallDuration = (System.currentTimeMillis() - callInfo.getStartTime()) / 1000;
                        // Keeps a single tick chain. Posting a second message while one is pending
                        // would make the time advance twice per second.
                        if (!mHandler.hasMessages(MSG_COUNT_DOWN)) {
                            mHandler.sendEmptyMessage(MSG_COUNT_DOWN);
                        }
                        mTextState.setText(DateUtil.formatElapsedTime(mCallDuration));
                        break;
                    case STATE_ENDED:
                        mTextState.setText(R.string.call_ended);
                        // Stops ticking before the end screen reads the final duration.
                        if (mHandler.hasMessages(MSG_COUNT_DOWN)) {
                            mHandler.removeMessages(MSG_COUNT_DOWN);
                        }
                        showCallEnd(callInfo);
                        break;
                    case STATE_ERROR:
                        // The error state only changes the text. The page stays open until a later
                        // state or a user action.
                        mTextState.setText(R.string.call_ended);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void setName(InCallVO inCallVO) {
        // The minimize control is shown only while the call is running.
        mCallingMinimize.setVisibility(inCallVO.getCallState() == STATE_RUNNING ? View.VISIBLE : View.GONE);
        String name = inCallVO.getDisPlayName();
        String number = inCallVO.getNumber();
        // Left-to-right direction keeps numbers such as +44 12 readable in right-to-left locales.
        mTextDisplayName.setTextDirection(View.TEXT_DIRECTION_LTR);
        mTextNumber.setTextDirection(View.TEXT_DIRECTION_LTR);
        // The title falls back from the name to the number, then to "unknown". The number line
        // appears only when it differs from the title. For example, an empty name with number 123
        // shows 123 once.
        mTextDisplayName.setText(TextUtils.isEmpty(name) ? (TextUtils.isEmpty(number) ? getString(R.string.unknown) : number) : name);
        if (!TextUtils.isEmpty(number) && !TextUtils.equals(number, name)) {
            mTextNumber.setText(number);
            mTextNumber.setVisibility(View.VISIBLE);
        } else {
            mTextNumber.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the screen to the in-call panels, stops the ringtone and tells the engine to answer
     * the SDK's call.
     */
    public void answer() {
        showIncomingPanel(false);
        mTextState.setText(R.string.call_incoming_connect);
        RingingUtils.getInstance().stopRinging();
        mFYRtcEngine.answerCall();
    }

    private void hangUp() {
        mIsHangup = true;
        InCallVO inCallVO = mInCallVM.getCallInfo().getValue();
        // Turns off any pending PSTN switch before the call ends.
        mInCallVM.getMSwitchPstnCall().setValue(false);
        if (inCallVO != null) {
            inCallVO.setHangUp(true);
            // Setting the same object again notifies observers that the call was hung up.
            mInCallVM.getCallInfo().setValue(inCallVO);
        }
        CallManager.getInstance().clearPushCallState();
        RingingUtils.getInstance().stopRinging();
        mTextState.setText(R.string.call_ended);
        // With no SIP call yet (the auth request is still out), the page ends on its own.
        if (mFYRtcEngine.isInCall()) {
            mFYRtcEngine.endCall();
        } else {
            // A result of -1 is recorded for a call that never reached the engine.
            CallManager.getInstance().recordCallResult(-1);
            CallManager.getInstance().resetCallState();
            exit();
        }
    }

    private void playTone(int tone) {
        // Follows the system DTMF-tone setting, which onResume reads.
        if (!mDTMFToneEnabled) {
            return;
        }
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        if ((ringerMode == AudioManager.RINGER_MODE_SILENT)
                || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
            return;
        }
        synchronized (mToneGeneratorLock) {
            if (mToneGenerator == null) {
                return;
            }
            // Plays the key tone for 150 ms. The lock keeps it from racing with the release in
            // onPause.
            mToneGenerator.startTone(tone, 150);
        }
    }

    @Override
    public void onDialpadKeyClick(View reportingView, String keyLabel, int keyValue) {
        if (TextUtils.isEmpty(keyLabel)) {
            return;
        }
        // Only the first character of the key label is buffered, shown and sent as DTMF.
        char c = keyLabel.charAt(0);
        mDtmfBuffer.append(c);
        mTextDtmf.setText(mDtmfBuffer);
        playTone(keyValue);
        mFYRtcEngine.sendDtmf(c);
    }

    @Override
    public void onDialpadKeyLongClick(View reportingView, String keyLabel) {
    }

    @Override
    public void onCheckedChanged(CheckedTextView ctv, boolean isChecked) {
        switch (ctv.getId()) {
            case R.id.ctv_mute:
                // Mute goes to the engine and is stored on the view model for a recreated page.
                mFYRtcEngine.muteLocalAudio(isChecked);
                mInCallVM.getSIsMute().setValue(isChecked);
                break;
            case R.id.ctv_speaker:
                if (isChecked) {
                    // The speaker switch changes the audio route, the engine setting and the
                    // stored flag together.
                    AudioUtils.changeToSpeaker();
                } else {
                    AudioUtils.changeToReceiver();
                }
                mFYRtcEngine.enableSpeaker(isChecked);
                mInCallVM.getSIsSpeaker().setValue(isChecked);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        InCallVO inCallVO = mInCallVM.getCallInfo().getValue();
        switch (id) {
            case R.id.calling_minimize_rv:
                // The page finishes only when the floating call window was actually shown;
                // otherwise it stays open.
                if (CallFloatUtil.getInstance().showFloat(this, false)) {
                    finish();
                }
                break;
            case R.id.ccb_hangup:
                hangUp();
                break;
            case R.id.ccb_answer:
                // Clears the pushed-call state and the ringtone before either answer path runs.
                CallManager.getInstance().clearPushCallState();
                RingingUtils.getInstance().stopRinging();
                // A push call has no SIP call yet: the answer is kept and given once it comes in.
                if (inCallVO != null && inCallVO.getCallState() == STATE_PUSH_INCOMING) {
                    // The answer is stored on the call info, so the observer's STATE_INCOMING case
                    // answers once the SDK call arrives, and startInCallActivity carries the
                    // answer over to the new call info.
                    inCallVO.setAnswer(true);
                    mInCallVM.getCallInfo().setValue(inCallVO);
                    showIncomingPanel(false);
                    mTextState.setText(R.string.call_incoming_connect);
                } else {
                    if (inCallVO != null) {
                        // Marks the call as answered before the engine is asked to answer.
                        inCallVO.setAnswer(true);
                    }
                    answer();
                }
                break;
            case R.id.ccb_reject:
                hangUp();
                break;
            case R.id.text_keypad:
                mPanelKeypad.setVisibility(View.VISIBLE);
                mPanelCallControl.setVisibility(View.GONE);
                break;
            case R.id.text_hide:
                mPanelKeypad.setVisibility(View.GONE);
                mPanelCallControl.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.info("InCallActivity onCreate");
        // Lets the page show over the lock screen, wake and keep the screen on, and ignore cheek
        // presses.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        MessageNotifier.cancelAllNotifications(this);
        CallFloatUtil.getInstance().refreshCallState();
        setContentView(R.layout.activity_incall);
        // Closes any end screen still open from an earlier call.
        AppLifecycleManager.getInstance().finishActivitiesOfClass(CallEndActivity.class);
        InCallService.stopCallSession();
        initView();
        // The handler and the engine must exist before initViewMode, which dials or answers and
        // registers the observer that posts ticks.
        mHandler = new CallUiHandler(this);
        mFYRtcEngine = CallManager.getInstance().createRtcEngine(this);
        mProximitySM = (SensorManager) getSystemService(SENSOR_SERVICE);
        initViewMode();
        Sensor proximitySensor = mProximitySM.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // Devices without a proximity sensor skip registration, and the flag tells onDestroy
        // whether to unregister.
        if (proximitySensor != null) {
            mProximitySM.registerListener(mProximitySensorListener, proximitySensor, SensorManager.SENSOR_DELAY_UI);
            mProximityRegistered = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            // A null token removes every pending message and callback, including the duration
            // tick.
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mProximityRegistered) {
            mProximitySM.unregisterListener(mProximitySensorListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        synchronized (mToneGeneratorLock) {
            if (mToneGenerator != null) {
                // The generator is released while the page is paused and rebuilt in onResume.
                mToneGenerator.release();
                mToneGenerator = null;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The default of 1 counts a missing setting as tones enabled.
        mDTMFToneEnabled = Settings.System.getInt(getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
        synchronized (mToneGeneratorLock) {
            if (mToneGenerator == null) {
                try {
                    // Uses the DTMF stream at volume 80 of ToneGenerator's 0–100 range. If
                    // creation fails, the generator stays null, and playTone then plays nothing.
                    mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
                } catch (Exception e) {
                    mToneGenerator = null;
                }
            }
        }
    }

    @Override
    public boolean isDisplayHomeAsUpEnabled() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while in a call
    }

    private void proximityNearbyChanged(boolean isNear) {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        ViewGroup vg = window.getDecorView().findViewById(android.R.id.content);
        View childMain = vg.getChildAt(0);
        if (isNear) {
            // When something is near, brightness drops to 0.1 and the content view is hidden. When
            // it moves away, brightness goes back to the system setting and the content shows
            // again.
            lp.screenBrightness = 0.1f;
            childMain.setVisibility(View.INVISIBLE);
        } else {
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            childMain.setVisibility(View.VISIBLE);
        }
        window.setAttributes(lp);
    }

    /**
     * Holds the page weakly, so queued ticks do not keep a finished page in memory.
     */
    private static class CallUiHandler extends Handler {
        private final WeakReference<InCallActivity> activityRef;

        CallUiHandler(InCallActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            InCallActivity activity = activityRef.get();
            if (activity == null || msg.what != MSG_COUNT_DOWN) {
                return;
            }
            InCallVO vo = activity.mInCallVM.getCallInfo().getValue();
            // The tick chain stops when there is no call info or the start time is 0. The
            // observer's STATE_RUNNING case starts it again.
            if (vo != null && vo.getStartTime() > 0) {
                activity.mCallDuration = (System.currentTimeMillis() - vo.getStartTime()) / 1000;
                activity.mTextState.setText(DateUtil.formatElapsedTime(activity.mCallDuration));
                // Removing before re-posting leaves exactly one pending tick.
                removeMessages(MSG_COUNT_DOWN);
                sendEmptyMessageDelayed(MSG_COUNT_DOWN, 1000);
            }
        }
    }

    private SensorManager mProximitySM;
    private boolean mProximityRegistered;
    private final SensorEventListener mProximitySensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(final SensorEvent event) {
            // Events with a zero timestamp are ignored.
            if (event.timestamp == 0) {
                return;
            }
            // The near threshold is the sensor's range capped at 4.001. For example, a range of 5
            // gives 4.001, so a reading of 0 is near. A range of 1 gives 1, so a reading of 1 is
            // far.
            float threshold = Math.min(4.001f, event.sensor.getMaximumRange());
            proximityNearbyChanged(event.values[0] < threshold);
        }

        @Override
        public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
        }
    };

    /**
     * Brings the in-call page to front through a pending intent.
     */
    public static void pendInCallActivity(Context context) {
        InCallVM inCallVM = App.instance().getAppViewModelProvider().get(InCallVM.class);
        // Does nothing unless a call is stored, since the page closes at once without one.
        if (inCallVM.getCallInfo().getValue() == null) {
            AppLogger.error("InCallActivity, CallInfo is null return ");
            return;
        }
        Intent intent = new Intent(context, InCallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            // Opens the page through an immutable PendingIntent. If sending throws, it falls back
            // to a direct start with NEW_TASK only.
            PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE).send();
        } catch (Exception e) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Opens the page for the call already in InCallVM.
     */
    public static void startInCallActivity(Context context) {
        InCallVM inCallVM = App.instance().getAppViewModelProvider().get(InCallVM.class);
        if (inCallVM.getCallInfo().getValue() == null) {
            AppLogger.error("InCallActivity, CallInfo is null return ");
            return;
        }
        Intent intent = new Intent(context, InCallActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Stores the call information and opens the in-call page, or the foreground call service for
     * an incoming call while the app is in the background.
     *
     * @param userId      the app user called or calling, null for a phone number
     * @param displayName name shown
     * @param number      phone number, or "ip:5070" for a LAN IP call
     * @param callState   2 to dial out, 1 for the SDK's incoming call, 10 for a pushed one
     */
    public static void startInCallActivity(Context context, String userId, String displayName, String number,
                                           int callState, boolean isIncomingCall, boolean isImUser, boolean isChatRoom) {
        InCallVM inCallVM = App.instance().getAppViewModelProvider().get(InCallVM.class);
        // The current call decides two things below: whether an outgoing call is refused and
        // whether an answer is carried over.
        InCallVO current = inCallVM.getCallInfo().getValue();
        // A new outgoing call is refused while a call exists. An incoming call replaces it.
        if (current != null && !isIncomingCall) {
            ToastUtils.showResId(R.string.incall_not_start_call);
            return;
        }
        // An outgoing call needs a number or a user id; an incoming call may have neither.
        if (TextUtils.isEmpty(number) && TextUtils.isEmpty(userId) && !isIncomingCall) {
            ToastUtils.showResId(R.string.number_empty);
            return;
        }
        // The SDK's incoming call for a pushed one keeps the answer already given.
        boolean answered = current != null && isIncomingCall && current.isAnswer();
        InCallVO inCallVO = new InCallVO(userId, displayName, number, isImUser, answered, isIncomingCall,
                false, "", isChatRoom, 0L, callState, null);
        inCallVM.getCallInfo().setValue(inCallVO);
        AppLogger.debug("InCallActivity, startInCallActivity inCallVO: " + inCallVO);
        // On Android 8 and later, an incoming call while the app is in the background stops the
        // pre-call service and starts InCallService in the foreground with type 0, instead of
        // opening this page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isIncomingCall && !App.isAppInForeground()) {
            CallManager.getInstance().stopPreCallService();
            Intent intent = new Intent(context, InCallService.class);
            intent.putExtra("type", 0);
            context.startForegroundService(intent);
        } else {
            // Clears any PSTN-switch flag left on the view model before the page opens.
            inCallVM.getMSwitchPstnCall().setValue(false);
            Intent intent = new Intent(context, InCallActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
