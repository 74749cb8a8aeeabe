/*
 * Runs the screen for one voice call, incoming or outgoing, on an RTC engine obtained from
 * CallManager. For an outgoing call, onCreate requests call authorization, and the reply chooses a
 * peer dial or a PSTN dial in startCall. The engine's event handler then drives the shared
 * callState through updateCallState, starts the one-second duration tick on connect, and closes
 * the screen through scheduleExit. A peer call still unconnected when the delayed MSG_SWITCH_PSTN
 * fires is ended, and onCallRelease redials it over PSTN. onDestroy writes a call-log row typed
 * incoming, outgoing or missed, and a proximity listener blanks the screen while the sensor reads
 * near.
 */
package com.pririvan.totalk.ui;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltanex.sdk.FYError;
import com.beltanex.sdk.FYErrorCode;
import com.beltanex.sdk.FYOptionData;
import com.beltanex.sdk.FYRtcEngine;
import com.beltanex.sdk.FYRtcEventHandler;
import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.business.CallNotification;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.database.ContactsQuery;
import com.pririvan.totalk.database.MessageDatabase;
import com.pririvan.totalk.network.Api;
import com.pririvan.totalk.network.ApiException;
import com.pririvan.totalk.network.JsonCallback;
import com.pririvan.totalk.util.CallManager;
import com.pririvan.totalk.util.CallState;
import com.pririvan.totalk.util.CommonUtils;
import com.pririvan.totalk.util.Logger;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.view.AdMobBannerView;
import com.pririvan.totalk.view.AdMobInterstitialView;
import com.pririvan.totalk.view.CallControlButton;
import com.pririvan.totalk.view.CheckedTextView;
import com.pririvan.totalk.view.DialpadView;
import com.pririvan.totalk.vo.CallAuthVO;
import com.pririvan.totalk.vo.DialInfoBean;
import com.google.android.gms.ads.AdSize;

import java.lang.ref.WeakReference;
import java.util.TreeMap;

/**
 * 在话界面
 */
public class InCallActivity extends BaseActivity implements View.OnClickListener,
        CheckedTextView.OnCheckedChangeListener, DialpadView.OnDialpadClickListener {

    /**
     * Intent extra keys; onSaveInstanceState reuses the same two keys in the saved bundle.
     */
    public static final String EXTRA_IS_INCOMING = "key_is_incoming";
    public static final String EXTRA_NUMBER = "key_number";

    /**
     * Values held in callState; STATE_NONE is only ever set in onCreate, the others through
     * updateCallState.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_INCOMING = 1;
    public static final int STATE_OUTGOING = 2;
    public static final int STATE_RUNNING = 3;
    public static final int STATE_ENDED = 4;

    /**
     * CallHandler message codes: MSG_TICK re-posts itself every second to count the duration,
     * MSG_SWITCH_PSTN fires once after the peer-call timeout.
     */
    private final static int MSG_TICK = 1;
    private final static int MSG_SWITCH_PSTN = 2;

    /**
     * Bundle key for callState, used only in the saved instance state.
     */
    private static final String EXTRA_CALL_STATE = "key_call_state";

    private Context context;
    private FYRtcEngine rtcEngine;

    private TextView nameText;
    private TextView stateText;
    private TextView dtmfText;
    private TextView maxCallMinuteText;

    private View hideView;
    private View keypadPanel;
    private View incomingPanel;
    private View goingPanel;
    private View controlPanel;
    private CallControlButton hangupButton;
    /**
     * Created near the end of onCreate; it carries the tick, the PSTN-switch timer and the delayed
     * finish posted by scheduleExit.
     */
    private CallHandler callHandler;
    private AdMobInterstitialView interstitialAd;
    private AdMobBannerView adView;

    private String number;
    private String displayName;
    /**
     * Both are filled only from the call auth reply, so they stay null for incoming calls.
     */
    private DialInfoBean peerDialInfo;
    private DialInfoBean pstnDialInfo;

    /**
     * Set by startCall; the event handler reads it to arm or cancel the PSTN fallback and to pick
     * the minutes label.
     */
    private boolean isPeerCall;
    private boolean isIncoming;
    /**
     * Answer and reject both clear it, so for an incoming call it stays true only when the caller
     * gave up first; onDestroy then logs type 3 and may post a notification.
     */
    private boolean unanswered = true; // 来电是否未接听
    private boolean hungUp; // the user hung up; a call auth reply that comes later places no call
    /**
     * Counted by MSG_TICK, so it stays 0 for calls that never connect; it goes into the call log
     * and is compared with adThresholdSeconds on hang-up.
     */
    private int callDuration = 0; // 通话时长，单位秒

    /**
     * Static, so it outlives this instance. A new screen starts it at STATE_NONE; it is restored
     * from saved state only when the intent carried no number.
     */
    public static int callState; // 当前通话状态

    /**
     * Collects every key sent during the call; nothing in this class clears it, so the DTMF text
     * shows the whole sequence.
     */
    private StringBuilder dtmfBuffer = new StringBuilder();
    /**
     * Guards toneGenerator, which onResume creates, onPause releases and playDtmfTone uses.
     */
    private final Object toneLock = new Object();
    /**
     * Set only by switchToPstnCall when PSTN info has minutes; while true, onCallEnd returns early
     * so the screen stays open, and onCallRelease clears it and dials PSTN.
     */
    private boolean switchingToPstn = false; //标记是否是正在转PSTN呼叫
    private SensorManager sensorManager;
    /**
     * Lets onDestroy unregister the proximity listener only when onCreate actually registered it.
     */
    private boolean proximityRegistered;

    /**
     * Re-read in each onResume from the system setting DTMF_TONE_WHEN_DIALING; an unset value
     * counts as 1, which enables tones.
     */
    private boolean dtmfToneEnabled;
    private ToneGenerator toneGenerator;

    private CallNotification callNotifier;

    /**
     * Compared with the counted seconds on hang-up: callDuration 44 shows no interstitial, 45
     * shows one.
     */
    private int adThresholdSeconds = 45; // 通话结束广告阈值

    /**
     * Registered with CallManager in onCreate and removed in onDestroy.
     */
    private FYRtcEventHandler rtcEventHandler = new FYRtcEventHandler() {
        @Override
        public void onOutgoingCall(String callId, String extra) {
            Logger.debug("Current mIsPeerCall:" + isPeerCall);
            // For a peer call the fallback is armed when dialing starts; unless onCallConnect or
            // onPeerCallReceived removes MSG_SWITCH_PSTN first, CallHandler calls switchToPstnCall
            // after the configured timeout.
            if (isPeerCall) {
                long p2pCallTimeout = AppConfig.getInstance().getP2pCallTimeoutMillis(context);
                callHandler.sendEmptyMessageDelayed(MSG_SWITCH_PSTN, p2pCallTimeout);
                Logger.debug("Will switch direct call after " + p2pCallTimeout + "s.");
            }
        }

        @Override
        public void onCallConnect() {
            Logger.debug("onCallRunning");
            if (isPeerCall) {
                // 点对点呼叫取消超时
                if (callHandler.hasMessages(MSG_SWITCH_PSTN)) {
                    callHandler.removeMessages(MSG_SWITCH_PSTN);
                }
                // A peer call shows the free-call label; a PSTN call shows the device-call label
                // when its info has a device id, and otherwise its maximum minutes formatted into
                // the maxCallMinute string.
                maxCallMinuteText.setText(R.string.call_free);
            } else if (pstnDialInfo != null) {
                if (!TextUtils.isEmpty(pstnDialInfo.getDeviceId())) {
                    maxCallMinuteText.setText(R.string.device_call);
                } else {
                    maxCallMinuteText.setText(String.format(getResources().getString(R.string.maxCallMinute),
                            String.valueOf(pstnDialInfo.getMaxCallMinute())));
                }

            }

            // Outgoing calls already showed the banner in onCreate, so only incoming calls add it
            // on connect.
            if (isIncoming) {
                showBannerAd();
            }
            // The first tick runs one second after connect, and callDuration then rises by one
            // each second.
            callHandler.sendEmptyMessageDelayed(MSG_TICK, 1000);
            // callState is not yet STATE_RUNNING here, so this call posts the running
            // notification; later ticks pass the same state and leave the notification alone.
            updateCallState(STATE_RUNNING);
        }

        @Override
        public void onCallEnd() {
            // The peer leg ended by switchToPstnCall must neither stop the timer nor close the
            // screen, because the PSTN call follows in onCallRelease.
            if (switchingToPstn) {
                Logger.info("mSwitchPstnCall true in onCallEnd, return");
                return;
            }
            if (callHandler.hasMessages(MSG_TICK)) {
                callHandler.removeMessages(MSG_TICK);
            }
            updateCallState(STATE_ENDED);
            scheduleExit();
        }

        @Override
        public void onError(FYError error) {
            Logger.debug("onCallFailed, " + error);
            // Known error codes show their message and close the screen; code 302040 is only
            // logged and the screen stays, and any other code is ignored.
            if (CallManager.isKnownError(error.code)) {
                ToastUtils.show(CallManager.getErrorMessage(context, error.code));
                scheduleExit();
            } else if (error.code == 302040) {
                Logger.warn("onCallFailed not exit, error code: " + error.code);
            }
        }

        @Override
        public void onCallRelease() {
            // Only a release during a PSTN switch acts: clearing the flag first means the PSTN
            // leg's own end is handled normally by onCallEnd.
            if (switchingToPstn) {
                Logger.info("mSwitchPstnCall true in onCallRelease");
                switchingToPstn = false;
                startCall(false);
            }
        }

        @Override
        public void onPeerCallReceived() {
            // This event cancels the pending switch, so the peer call is not replaced by a PSTN
            // call when the timeout passes.
            Logger.debug("------------>>>  onPeerCallReceived");
            if (callHandler != null && callHandler.hasMessages(MSG_SWITCH_PSTN)) {
                callHandler.removeMessages(MSG_SWITCH_PSTN);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the call screen appear over the lock screen, turn the display on, keep it on and
        // ignore cheek presses.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);

        setContentView(R.layout.activity_incall);

        this.context = this;
        initViews();

        interstitialAd = new AdMobInterstitialView(this, R.string.admob_interstitial_id);
        adView = new AdMobBannerView(context, R.string.admob_banner_id2, AdSize.BANNER);

        // The engine event handler is registered before the intent is read and the call is placed.
        rtcEngine = CallManager.getInstance().createEngine(this);
        CallManager.getInstance().addEventHandler(rtcEventHandler);

        Intent intent = getIntent();
        number = intent.getStringExtra(EXTRA_NUMBER);
        isIncoming = intent.getBooleanExtra(EXTRA_IS_INCOMING, false);
        callNotifier = new CallNotification(this);
        Logger.info("=======> InCallActivity get number:" + number + ", isIncoming:" + isIncoming);

        // A new screen does not take over the state a closed call screen left behind.
        if (savedInstanceState == null) {
            callState = STATE_NONE;
        }
        // With no number in the intent, number, direction and callState come from the saved
        // bundle; with no bundle either, number stays empty.
        if (TextUtils.isEmpty(number)) {// 号码为空时从保存的状态中恢复
            if (savedInstanceState != null) {
                number = savedInstanceState.getString(EXTRA_NUMBER);
                isIncoming = savedInstanceState.getBoolean(EXTRA_IS_INCOMING, false);
                callState = savedInstanceState.getInt(EXTRA_CALL_STATE);
            }
            Logger.info("============> get mNumber from savedInstanceState:" + number);
        }
        Logger.error("Final, mNumber=" + number);
        // Falls back to the "unknown" string; the number line below is shown only when the
        // displayed name differs from it.
        displayName = ContactsQuery.getInstance(this).getDisplayName(number);
        if (TextUtils.isEmpty(displayName)) {
            displayName = getString(R.string.unknown);
        }

        // 初始化界面和请求
        if (callState == STATE_RUNNING) {
            incomingPanel.setVisibility(View.GONE);
            goingPanel.setVisibility(View.VISIBLE);
            controlPanel.setVisibility(View.VISIBLE);
            updateCallState(STATE_RUNNING);
            showBannerAd();
        } else if (isIncoming) {
            incomingPanel.setVisibility(View.VISIBLE);
            goingPanel.setVisibility(View.GONE);
            controlPanel.setVisibility(View.GONE);
            updateCallState(STATE_INCOMING);

        } else {
            // Outgoing calls start on the earpiece; requestCallAuth then places the call once the
            // server replies.
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setSpeakerphoneOn(false);

            incomingPanel.setVisibility(View.GONE);
            goingPanel.setVisibility(View.VISIBLE);
            controlPanel.setVisibility(View.VISIBLE);
            updateCallState(STATE_OUTGOING);
            requestCallAuth();
            showBannerAd();
        }

        nameText.setText(displayName);

        TextView txtNum = findViewById(R.id.text_num);
        if (!TextUtils.equals(displayName, number)) {
            txtNum.setVisibility(View.VISIBLE);
            txtNum.setText(number);
        } else {
            txtNum.setVisibility(View.GONE);
        }
        // The proximity listener is registered last, after all views and the handler exist.
        callHandler = new CallHandler(this);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // Devices without a proximity sensor skip registration, so the screen is never blanked
        // during the call.
        if (proximitySensor != null) {
            sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_UI);
            proximityRegistered = true;
            Logger.info("Register Proximity sensor.");
        }

    }

    public void showBannerAd() {
        if (adView == null) {
            return;
        }
        // Clearing the container first lets this run more than once, as in onCreate and again on
        // connect, without adding the banner view twice.
        RelativeLayout adViewLayout = findViewById(R.id.adView_layout);
        adViewLayout.removeAllViews();
        adViewLayout.addView(adView.getAdView());
    }

    @Override
    protected void onResume() {
        super.onResume();
        adView.resume();
        // 拨号音
        dtmfToneEnabled = Settings.System.getInt(getContentResolver(),
                Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
        // Created lazily under the lock; if creation throws, the field stays null and playDtmfTone
        // skips the tone. The volume is 80 on ToneGenerator's 0 to 100 scale.
        synchronized (toneLock) {
            if (toneGenerator == null) {
                try {
                    toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
                } catch (Exception e) {
                    Logger.warn("Exception caught while creating local tone generator: "
                            + e);
                    toneGenerator = null;
                }
            }
        }

        Logger.debug("=====================> InCallActivity onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        adView.pause();
        // Released while the screen is paused and recreated by the next onResume.
        synchronized (toneLock) {
            if (toneGenerator != null) {
                toneGenerator.release();
                toneGenerator = null;
            }
        }
        Logger.debug("=====================> InCallActivity onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.debug("=====================> InCallActivity onStop");
    }

    @Override
    protected void onDestroy() {
        Logger.debug("=====================> InCallActivity onDestroy");
        // The whole cleanup sits in one try, so any exception is logged and super.onDestroy still
        // runs.
        try {
            adView.destroy();
            cancelCallNotification();
            CallManager.getInstance().removeEventHandler(rtcEventHandler);
            if (proximityRegistered) {
                sensorManager.unregisterListener(proximityListener);
                Logger.info("Unregister Proximity sensor.");
            }
            // Removing the timers stops the tick and prevents a PSTN switch after the screen is
            // gone.
            if (callHandler.hasMessages(MSG_TICK)) {
                callHandler.removeMessages(MSG_TICK);
            }
            if (callHandler.hasMessages(MSG_SWITCH_PSTN)) {
                callHandler.removeMessages(MSG_SWITCH_PSTN);
            }

            // 通话记录类型：1 来电，2 去电，3 未接
            int type;
            if (isIncoming) {
                if (unanswered) {
                    type = 3;
                } else {
                    type = 1;
                }
            } else {
                type = 2;
            }
            // A row is written on every close, including outgoing calls that failed before
            // connecting (type 2, duration 0).
            MessageDatabase.getInstance(context).insertCallLog(number, "", type, callDuration);
            App.sendCallLogBroadcast();

            // A missed incoming call gets a notification only when the app is not in the
            // foreground.
            if (isIncoming && unanswered && !App.isAppResumed() && callNotifier != null) {
                callNotifier.showMainNotification(displayName, getString(R.string.call_incoming));
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

        super.onDestroy();


        Logger.debug("=====================> onDestroy");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.debug("=====================> onSaveInstanceState");
        // Saves just enough for onCreate to restore the call when the relaunch intent has no
        // number.
        outState.putString(EXTRA_NUMBER, number);
        outState.putBoolean(EXTRA_IS_INCOMING, isIncoming);
        outState.putInt(EXTRA_CALL_STATE, callState);
        super.onSaveInstanceState(outState);
    }

    private void initViews() {
        nameText = findViewById(R.id.text_display_name);
        stateText = findViewById(R.id.text_state);
        dtmfText = findViewById(R.id.text_dtmf);

        hideView = findViewById(R.id.text_hide);
        hideView.setOnClickListener(this);
        // The hide control stays invisible until the keypad is opened.
        hideView.setVisibility(View.INVISIBLE);

        goingPanel = findViewById(R.id.panel_call_going);
        incomingPanel = findViewById(R.id.panel_call_incoming);
        controlPanel = findViewById(R.id.panel_call_control);
        keypadPanel = findViewById(R.id.panel_keypad);

        maxCallMinuteText = findViewById(R.id.text_maxCallMinute);

        CallControlButton answerButton = findViewById(R.id.ccb_answer);
        answerButton.setOnClickListener(this);

        CallControlButton rejectButton = findViewById(R.id.ccb_reject);
        rejectButton.setOnClickListener(this);

        hangupButton = findViewById(R.id.ccb_hangup);
        hangupButton.setOnClickListener(this);

        View keypadButton = findViewById(R.id.text_keypad);
        keypadButton.setOnClickListener(this);

        //静音
        CheckedTextView muteButton = findViewById(R.id.ctv_mute);
        muteButton.setOnCheckedChangeListener(this);

        //扬声器
        CheckedTextView speakerButton = findViewById(R.id.ctv_speaker);
        speakerButton.setOnCheckedChangeListener(this);

        DialpadView dialpadView = findViewById(R.id.dialpad_view);
        dialpadView.setOnDialpadClickListener(this);
    }

    private void requestCallAuth() {
        // The parameters are kept in key order in a TreeMap for securityPost.
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId(context));
        params.put("mobileNo", number);
        Api.getPostBuilder().setUrl(ApiUrls.getCallAuthUrl(context)).securityPost(context, params).execute(new JsonCallback<CallAuthVO>(context, CallAuthVO.class) {

            @Override
            public void onSuccess( CallAuthVO response) {
                // If the user hung up before the reply arrived, no call is placed.
                if (hungUp) {
                    return;
                }
                peerDialInfo = response.getDialPeerInfo();
                pstnDialInfo = response.getDialPstnInfo();
                // A peer call needs peer info with a positive minute quota; for example, peer
                // maxCallMinute 0 sends the call down the PSTN path.
                boolean isPeerCall = peerDialInfo != null && peerDialInfo.getMaxCallMinute() > 0;
                startCall(isPeerCall);

            }

            @Override
            public void onError(ApiException error) {
                Logger.error("prepareCallAuth failure" + error);
                ToastUtils.show(error.getMessage());
                // A failed auth request shows the server's message and closes the screen.
                scheduleExit();
            }
        });
    }

    /**
     * The peer path is chosen only when peerDialInfo is non-null. Without pstnDialInfo (an auth
     * response with neither a peer quota nor PSTN info) the PSTN path shows an error and closes the
     * screen.
     */
    private void startCall(boolean isPeerCall) {
        Logger.debug("startOutgoingCall, isPeerCallMode:" + isPeerCall);
        this.isPeerCall = isPeerCall;
        String accountId = AppConfig.getInstance().getAccountId(this);
        if (isPeerCall) {
            Logger.debug("======>>>>>>>>>>callee is:"+peerDialInfo.getCallee() + " accountId is"+accountId);
            rtcEngine.dialPeer(peerDialInfo.getCallee(), accountId, buildPeerOptionData());
            CallState.setOutgoingPeer();
        } else if (pstnDialInfo != null) {
            String showNumber = pstnDialInfo.getDisplay();
            // The opus flag is true only when the PSTN codec equals "opus", ignoring case.
            boolean supportOpus =  "opus".equalsIgnoreCase(pstnDialInfo.getCodec()) ? true : false;
            rtcEngine.dialPstn(pstnDialInfo.getCallee(), accountId, showNumber, buildPstnOptionData(),supportOpus);
            CallState.setOutgoingPstn();
        } else {
            ToastUtils.show(CallManager.getErrorMessage(context, FYErrorCode.CALL_OUTGOING_ERROR));
            scheduleExit();
            return;
        }
        // Re-enables the hang-up button that switchToPstnCall disables during the switch.
        if (!hangupButton.isEnabled()) {
            hangupButton.setEnabled(true);
        }
    }

    private FYOptionData buildPeerOptionData() {
        if (peerDialInfo == null) {
            return null;
        }
        return toOptionData(peerDialInfo);
    }

    private FYOptionData buildPstnOptionData() {
        if (pstnDialInfo == null) {
            return null;
        }
        return toOptionData(pstnDialInfo);
    }

    private FYOptionData toOptionData(DialInfoBean bean) {
        FYOptionData option = new FYOptionData();
        // Minutes become seconds, e.g. 30 minutes gives maxDuration 1800; recording is on only for
        // exactly "Y".
        option.maxDuration = bean.getMaxCallMinute() * 60;
        option.isRecord = "Y".equals(bean.getIfRecord());
        option.data = bean.getData();
        return option;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ccb_reject:
                // Clearing unanswered keeps a rejected call from being logged or notified as
                // missed.
                unanswered = false;
                rtcEngine.endCall();
                stateText.setText(R.string.call_ended);
                scheduleExit();
                break;
            case R.id.ccb_hangup:
                // Stops a call auth reply that arrives after hang-up from dialing.
                hungUp = true;
                rtcEngine.endCall();
                stateText.setText(R.string.call_ended);
                scheduleExit();
                //  通话时长达到阈值时显示广告
                if (callDuration >= adThresholdSeconds) {
                    interstitialAd.show();
                }
                break;
            case R.id.ccb_answer:
                unanswered = false;
                incomingPanel.setVisibility(View.GONE);
                goingPanel.setVisibility(View.VISIBLE);
                controlPanel.setVisibility(View.VISIBLE);
                // The switch to STATE_RUNNING comes from onCallConnect, not from this click.
                rtcEngine.answerCall();
                break;
            case R.id.text_keypad:
                // The keypad replaces the control panel and hides the minutes label; text_hide
                // reverses every step.
                keypadPanel.setVisibility(View.VISIBLE);
                controlPanel.setVisibility(View.GONE);
                hideView.setVisibility(View.VISIBLE);
                maxCallMinuteText.setVisibility(View.INVISIBLE);
                break;
            case R.id.text_hide:
                keypadPanel.setVisibility(View.GONE);
                controlPanel.setVisibility(View.VISIBLE);
                hideView.setVisibility(View.INVISIBLE);
                maxCallMinuteText.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CheckedTextView view, boolean checked) {
        switch (view.getId()) {
            case R.id.ctv_mute:
                rtcEngine.muteLocalAudio(checked);
                break;
            case R.id.ctv_speaker:
                rtcEngine.enableSpeaker(checked);
                break;
        }
    }

    @Override
    public void onDialpadKeyClick(View view, String key, int toneType) {
        Logger.debug("onDialpadKeyClick, letter:" + key);
        // 通话状态通话时可以拨打号码
        if (callState == STATE_RUNNING) {
            dtmfBuffer.append(key);
            dtmfText.setText(dtmfBuffer.toString());

            // Only the first character of the key goes to the engine, while the whole key is
            // appended to the shown text.
            if (!TextUtils.isEmpty(key)) {
                rtcEngine.sendDtmf(key.charAt(0));
            }
            playDtmfTone(toneType);
        } else {
            Logger.info("Call State is not running, ignore dtmf.");
        }
    }

    @Override
    public void onDialpadKeyLongClick(View view, String val) {
    }

    private void playDtmfTone(int tone) {
        if (!dtmfToneEnabled) {
            return;
        }

        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        final int ringerMode = audioManager.getRingerMode();
        // Silent and vibrate ringer modes suppress the local key tone; the DTMF digit itself was
        // already sent.
        if ((ringerMode == AudioManager.RINGER_MODE_SILENT) || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
            return;
        }
        synchronized (toneLock) {
            if (toneGenerator == null) {
                Logger.warn("playTone: mToneGenerator == null, tone: " + tone);
                return;
            }
            // 播放按键音
            toneGenerator.startTone(tone, 150);
        }
    }

    private void scheduleExit() {
        Logger.debug("===================>>> InCallActivity exit");
        // Finishing one second later leaves the ended state or error toast visible briefly.
        callHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 1000);
    }

    /**
     * Empty override, so Back does not leave the call screen.
     */
    @Override
    public void onBackPressed() {
        // 禁用返回键
    }

    /**
     * Static with a weak reference, so queued ticks do not keep a destroyed screen alive; messages
     * arriving after it is collected are dropped.
     */
    private static class CallHandler extends Handler {

        private WeakReference<InCallActivity> weakReference;

        CallHandler(InCallActivity activity) {
            this.weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (weakReference == null) {
                return;
            }
            InCallActivity activity = weakReference.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case MSG_TICK:
                    // Each tick adds one second and redraws the state text; after 65 ticks it
                    // shows formatDuration(65).
                    activity.callDuration++;
                    // 刷新通话时长
                    activity.updateCallState(InCallActivity.STATE_RUNNING);
                    // 每秒刷新一次
                    this.sendEmptyMessageDelayed(MSG_TICK, 1000);
                    break;
                case MSG_SWITCH_PSTN:
                    activity.switchToPstnCall();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 更新通话界面状态
     *
     * @param state 通话状态
     */
    private void updateCallState(int state) {
        switch (state) {
            case STATE_INCOMING:
                stateText.setText(R.string.call_incoming);
                showCallNotification(displayName, getString(R.string.call_incoming));
                break;
            case STATE_OUTGOING:
                stateText.setText(R.string.call_outgoing);
                showCallNotification(displayName, getString(R.string.call_outgoing));
                break;
            case STATE_ENDED:
                stateText.setText(R.string.call_ended);
                break;
            case STATE_RUNNING:
                stateText.setText(CommonUtils.formatDuration(callDuration));
                // The running notification is posted only on entering STATE_RUNNING; every tick
                // passes STATE_RUNNING and would otherwise repost it each second.
                if (callState != state) {
                    showCallNotification(displayName, getString(R.string.call_running));
                }
                break;
        }
        // The static field is written last so the comparison above still sees the previous state.
        callState = state;
    }

    /**
     * 距离感应的监听
     */
    private SensorEventListener proximityListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Events with a zero timestamp are ignored.
            if (event.timestamp == 0) {
                return;
            }
            boolean isNear = isProximityNear(event);
            setScreenDimmed(isNear);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * 获取传感器是否靠近脸部
     *
     * @param event Proximity事件
     * @return 是否靠近脸部
     */
    private boolean isProximityNear(SensorEvent event) {
        float distance = event.values[0];
        float maximumRange = event.sensor.getMaximumRange();
        // Near means a reading below 4.001 or the sensor's maximum range if smaller; a sensor with
        // range 1.0 is near at 0 and not near at 1.0, since 1.0 < 1.0 is false.
        float rangeGate = 4.001f;
        if (maximumRange <= rangeGate) {
            rangeGate = maximumRange;
        }
        return distance < rangeGate;
    }

    /**
     * 设置屏幕显示和关闭
     *
     * @param dimmed 屏幕是否变暗
     */
    private void setScreenDimmed(boolean dimmed) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Dimming hides the layout's root view and sets brightness to 0.1; undimming restores it
        // and hands brightness back to the system with BRIGHTNESS_OVERRIDE_NONE.
        View contentView = ((ViewGroup) window.getDecorView().findViewById(android.R.id.content)).getChildAt(0);
        if (dimmed) {
            params.screenBrightness = 0.1f;
            contentView.setVisibility(View.INVISIBLE);
            // setNavigationBarColor exists only from Lollipop, so older versions keep their bar
            // color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(getResources().getColor(R.color.black));
            }
        } else {
            params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            contentView.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(getResources().getColor(R.color.incall_background));
            }
        }
        window.setAttributes(params);
    }

    /**
     * 将点对点呼叫转到PSTN
     */
    private void switchToPstnCall() {
        // The switch happens only when PSTN info has a positive minute quota; otherwise the peer
        // call keeps ringing. Ending it leads to onCallEnd, which is skipped, then onCallRelease,
        // which dials PSTN, and hang-up stays disabled until startCall re-enables it.
        switchingToPstn = pstnDialInfo != null && pstnDialInfo.getMaxCallMinute() > 0;
        Logger.debug("-------> switchToPstnCall, SwitchPstnCall:" + switchingToPstn);
        if (switchingToPstn) {
            rtcEngine.endCall();
            hangupButton.setEnabled(false);
        }
    }

    private void showCallNotification(String title, String message) {
        Logger.debug("InCallActivity showCallNotification, name:" + title + ", message:" + message);
        // Both notification helpers do nothing when callNotifier is null.
        if (callNotifier != null) {
            callNotifier.showCallNotification(title, message);
        }
    }

    private void cancelCallNotification() {
        Logger.debug("InCallActivity cancelCallNotification");
        if (callNotifier != null) {
            callNotifier.cancelCallNotification();
        }
    }
}
