/*
 * Shows one call for a number passed in the intent. An incoming call waits for answer or reject,
 * while an outgoing call requests call authorization and dials a peer or PSTN call on the shared
 * RTC engine. The call state sits in a static field that onSaveInstanceState saves with the number
 * and direction, and setCallState turns it into status text and an ongoing-call notification. A
 * weakly held handler counts elapsed seconds and can switch to PSTN. onDestroy writes the call
 * log, cancels the notification and may post a missed-call notice.
 */
package com.pririvan.totalk.ui.dial;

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

import androidx.annotation.NonNull;

import com.beltanex.sdk.FYOptionData;
import com.beltanex.sdk.FYRtcEngine;
import com.beltanex.sdk.FYRtcEventHandler;
import com.pririvan.totalk.ActivityStack;
import com.pririvan.totalk.App;
import com.pririvan.totalk.bis.CallHelper;
import com.pririvan.totalk.bis.CallNotifier;
import com.pririvan.totalk.config.URLConstant;
import com.pririvan.totalk.config.UserConfig;
import com.pririvan.totalk.data.CallLogStore;
import com.pririvan.totalk.data.ContactStore;
import com.pririvan.totalk.net.CallAuthCallback;
import com.pririvan.totalk.net.HttpManager;
import com.pririvan.totalk.net.HttpRequest;
import com.pririvan.totalk.util.CommonUtils;
import com.pririvan.totalk.util.DialStatistics;
import com.pririvan.totalk.util.Logger;
import com.pririvan.totalk.util.RtcEngineHolder;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.view.CallControlButton;
import com.pririvan.totalk.view.CheckedTextView;
import com.pririvan.totalk.view.DialpadView;
import com.pririvan.totalk.vo.CallAuthVO;
import com.pririvan.totalk.vo.DialInfoBean;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.TreeMap;

public class InCallActivity extends BaseActivity
        implements View.OnClickListener, CheckedTextView.OnCheckedChangeListener,
        DialpadView.OnDialpadClickListener {

    /**
     * STATE_NONE and the private STATE_INCOMING are both 1, and STATE_OUTGOING equals STATE_DIAL
     * (2). So setCallState treats a state of 1 as incoming, whichever name set it.
     */
    public static final int STATE_NONE = 1;
    public static final int STATE_DIAL = 2;
    public static final int STATE_RUNNING = 3;
    public static final int STATE_ENDED = 4;

    /**
     * These keys serve both as intent extras and as saved-state keys. The call state is saved but
     * never read from the intent.
     */
    public static final String KEY_NUMBER = "key_number";
    public static final String KEY_IS_INCOMING = "key_is_incoming";
    private static final String KEY_CALL_STATE = "key_call_state";

    Context context;

    private static final int STATE_INCOMING = 1;

    private static final int STATE_OUTGOING = STATE_DIAL;

    /**
     * Static, so it outlives any one activity instance. A new screen starts it at STATE_NONE; it
     * is restored from saved state only when the intent carried no number.
     */
    public static int callState;

    // UI Views
    private TextView displayNameView;
    private TextView stateView;
    private TextView dtmfView;
    TextView maxCallMinuteView;
    private CallControlButton hangupButton;
    private View incomingPanel;
    private View callGoingPanel;
    private View controlPanel;
    private View keypadPanel;
    private View hideView;

    private String number;
    private String displayName;
    private boolean isIncoming;
    /**
     * Answer and reject set this to false. If it is still true in onDestroy, an incoming call was
     * never picked up: it is logged as type 3 and may get a missed-call notice.
     */
    private boolean isRinging = true;

    private SensorManager sensorManager;
    private boolean proximityRegistered;

    /**
     * Counted up by handler ticks. It is shown as the duration, sent to the end screen and written
     * to the call log.
     */
    private int elapsedSeconds = 0;

    // DTMF
    private StringBuilder dtmfBuffer = new StringBuilder();
    private boolean dtmfToneEnabled;
    private final Object toneLock = new Object();
    private ToneGenerator toneGenerator;

    private FYRtcEngine rtcEngine;
    /**
     * 是否是通话叫通Call模式
     */
    boolean isPeerCallMode;
    /**
     * Only switchToPstnCall sets isPstnCall, and only the hang-up button sets hungUpByUser.
     */
    boolean isPstnCall = false, hungUpByUser = false;

    /**
     * Added to the engine holder in onCreate and removed in onDestroy.
     */
    private FYRtcEventHandler rtcEventHandler = new InCallRtcHandler(this);
    private CallNotifier callNotifier;

    static class InCallHandler extends Handler {

        /**
         * A weak reference, so queued messages do not keep a finished page alive.
         */
        private WeakReference<InCallActivity> activityRef;

        InCallHandler(InCallActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef == null)
                return;
            InCallActivity activity = activityRef.get();
            if (activity == null)
                return;

            switch (msg.what) {
                // Each tick adds one second, refreshes the text through setCallState and re-posts
                // itself after 1000 ms. Once started, it runs until onDestroy removes it.
                case 1:
                    activity.elapsedSeconds++;
                    activity.setCallState(STATE_RUNNING);
                    sendEmptyMessageDelayed(1, 1000);
                    break;
                case 2:
                    // Message 2 moves the call to PSTN.
                    activity.switchToPstnCall();
                default:
                    break;
            }
        }
    }

    InCallHandler handler;

    private SensorEventListener proximityListener = new ProximitySensorListener(this);

    /**
     * Dial info for the peer and PSTN routes. startOutgoingCall and the option builders read it.
     */
    DialInfoBean peerDialInfo, pstnDialInfo;

    /**
     * A weak handle on the pending authorization callback. scheduleExit clears it.
     */
    WeakReference<CallAuthCallback> authRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the call show over the keyguard, wake and keep the screen on, and ignore cheek
        // presses.
        getWindow()
                .addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.activity_incall);
        // Closes any end screen still open from an earlier call.
        ActivityStack.getInstance().finishActivity(CallEndActivity.class);
        context = this;
        bindViews();
        rtcEngine = RtcEngineHolder.getInstance().getEngine(this);
        // Registers for engine events. onDestroy must remove the same handler.
        RtcEngineHolder.getInstance().addEventHandler(rtcEventHandler);
        CallHelper.init(context);

        Intent intent = getIntent();
        number = intent.getStringExtra(KEY_NUMBER);
        isIncoming = intent.getBooleanExtra(KEY_IS_INCOMING, false);
        callNotifier = new CallNotifier(this);

        Logger.i("=======> InCallActivity get number:" + number + ", isIncoming:" + isIncoming);

        // A fresh screen resets the static state. A recreated screen keeps the static value unless
        // the bundle below overrides it.
        if (savedInstanceState == null)
            callState = STATE_NONE;
        // Number, direction and state come from the saved bundle only when the intent carried no
        // number.
        if (TextUtils.isEmpty(number)) {
            if (savedInstanceState != null) {
                number = savedInstanceState.getString(KEY_NUMBER);
                isIncoming = savedInstanceState.getBoolean(KEY_IS_INCOMING, false);
                callState = savedInstanceState.getInt(KEY_CALL_STATE);
            }
            Logger.i("============> get mNumber from savedInstanceState:" + number);
        }

        Logger.e("Final, mNumber=" + number);

        displayName = ContactStore.getInstance(this).getDisplayName(number);
        // With no contact name, "unknown" is shown.
        if (TextUtils.isEmpty(displayName))
            displayName = getString(R.string.unknown);

        // A running call, e.g. on a recreated page, shows the in-call panels without dialing
        // again.
        if (callState == STATE_RUNNING) {
            incomingPanel.setVisibility(View.GONE);
            callGoingPanel.setVisibility(View.VISIBLE);
            controlPanel.setVisibility(View.VISIBLE);

            setCallState(STATE_RUNNING);
        } else if (isIncoming) {
            incomingPanel.setVisibility(View.VISIBLE);
            callGoingPanel.setVisibility(View.GONE);
            controlPanel.setVisibility(View.GONE);

            setCallState(STATE_INCOMING);
        } else {
            // Turns the speakerphone off before an outgoing call starts.
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            audioManager.setSpeakerphoneOn(false);

            incomingPanel.setVisibility(View.GONE);
            callGoingPanel.setVisibility(View.VISIBLE);
            controlPanel.setVisibility(View.VISIBLE);

            setCallState(STATE_OUTGOING);
            // An outgoing call requests authorization right after its state is set. Dialing waits
            // for that response.
            requestCallAuth();
        }

        displayNameView.setText(displayName);

        TextView numView = findViewById(R.id.text_num);
        // The number line is hidden only when the title equals the number. With the "unknown"
        // fallback, the number is always shown.
        if (!TextUtils.equals(displayName, number)) {
            numView.setVisibility(View.VISIBLE);
            numView.setText(number);
        } else
            numView.setVisibility(View.GONE);

        handler = new InCallHandler(this);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (sensor != null) {
            // The flag tells onDestroy whether to unregister.
            sensorManager.registerListener(proximityListener,
                    sensor, SensorManager.SENSOR_DELAY_UI);
            proximityRegistered = true;

            Logger.i("Register Proximity sensor.");
        }
    }

    @Override
    protected void onDestroy() {
        Logger.d("=====================> InCallActivity onDestroy");

        try {
            // Everything runs in a try, so a failure is only logged and super.onDestroy still
            // runs.
            cancelCallNotification();

            RtcEngineHolder.getInstance().removeEventHandler(rtcEventHandler);

            if (proximityRegistered) {
                sensorManager.unregisterListener(proximityListener);
                Logger.i("Unregister Proximity sensor.");
            }
            // Stops the duration tick and any pending PSTN switch.
            if (handler.hasMessages(1))
                handler.removeMessages(1);

            if (handler.hasMessages(2))
                handler.removeMessages(2);

            // Call log type: 1 answered incoming, 2 outgoing, 3 incoming never answered
            int result;
		// For example, an incoming call that was answered has isRinging false and gives 1. Any
		// outgoing call gives 2.
		if (isIncoming) {
			if (isRinging)
				result = 3;
			else
				result = 1;
		} else
			result = 2;

		// Logs the number, an empty second field, the type and the elapsed seconds.
		CallLogStore.getInstance(context).addCallLog(number, "", result, elapsedSeconds);

            App.onCallEnded();
            // A missed-call notice is posted only for an incoming call never picked up while the
            // app is not in the foreground.
            if (isIncoming && isRinging && !App.isForeground() && callNotifier != null) {
                callNotifier.showMissedCall(displayName, getString(R.string.call_incoming));
            }

        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
        super.onDestroy();

        Logger.d("=====================> onDestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();

        synchronized (toneLock) {
            if (toneGenerator != null) {
                toneGenerator.release();
                toneGenerator = null;
            }
        }

        Logger.d("=====================> InCallActivity onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The default of 1 counts a missing setting as tones enabled.
        dtmfToneEnabled = Settings.System.getInt(
                getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;

        synchronized (toneLock) {
            if (toneGenerator == null) {
                try {
                    // Uses the DTMF stream at volume 80 of ToneGenerator's 0–100 range. If
                    // creation fails, the generator stays null, and playTone then does nothing.
                    toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
                } catch (Exception e) {
                    Logger.w("Exception caught while creating local tone generator: " + e);
                    toneGenerator = null;
                }
            }
        }

        Logger.d("=====================> InCallActivity onResume");
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        Logger.d("=====================> onSaveInstanceState");
        // Saves what onCreate restores when a recreated intent has no number.
        outState.putString(KEY_NUMBER, number);
        outState.putBoolean(KEY_IS_INCOMING, isIncoming);
        outState.putInt(KEY_CALL_STATE, callState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.d("=====================> InCallActivity onStop");
    }

    private void startCallEndActivity(String errorMessage) {
        // Incoming calls never open the end screen.
        if (isIncoming)
            return;

        // Skip when CallEndActivity is already the current activity
        if (ActivityStack.getInstance().currentActivity() instanceof CallEndActivity)
            return;

        Intent intent = new Intent(this, CallEndActivity.class);
        intent.putExtra(CallEndActivity.EXTRA_MOBILE_NO, number);
        intent.putExtra(CallEndActivity.EXTRA_CALL_DURATION, elapsedSeconds);
        intent.putExtra(CallEndActivity.EXTRA_IS_CALL_HANGUP, hungUpByUser);
        intent.putExtra(CallEndActivity.EXTRA_CALL_ERROR_MESSAGE, errorMessage);
        // The rate is passed only for a PSTN call with PSTN info.
        if (pstnDialInfo != null && !isPeerCallMode)
            intent.putExtra(CallEndActivity.EXTRA_CALL_RATE, pstnDialInfo.getFeeRate());

        startActivity(intent);
    }

    private void cancelCallNotification() {
        Logger.d("InCallActivity cancelCallNotification");
        if (callNotifier != null)
            callNotifier.cancel();
    }

    private void requestCallAuth() {
        // The callback is reached elsewhere through a WeakReference. The execute call below is
        // given the strongly held local.
        CallAuthCallback callback = new CallAuthRequest(this, this, CallAuthVO.class);
        authRequest = new WeakReference<>(callback);
        // Records a "call_auth" statistics event before the request.
        CommonUtils.onEvent(context, "call_auth");

        // A TreeMap keeps the params sorted by key.
        Map<String, Object> map = new TreeMap<>();
        map.put("accountId", UserConfig.getInstance().getAccountId());
        map.put("mobileNo", number);

        ((HttpRequest) ((HttpRequest) HttpManager.getInstance()
                .newRequest(URLConstant.callAuthUrl()))
                .params(map))
                .execute(callback);
    }

    final void scheduleExit() {
        Logger.d("===================>>> InCallActivity exit");
        // Clears the weak handle so the auth callback can no longer be reached through it. The
        // page then finishes 1000 ms later, leaving the ended text on screen until then.
        if (authRequest != null) authRequest.clear();
        handler.postDelayed(this::finish, 1000);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while in a call.
    }

    private FYOptionData buildFYOptionData(DialInfoBean bean) {
        FYOptionData options = new FYOptionData();
        // For example, a limit of 3 minutes becomes 180 seconds.
        options.maxDuration = bean.getMaxCallMinute() * 60;
        // Recording is on only for the exact string "Y".
        options.isRecord = "Y".equals(bean.getIfRecord());
        options.data = bean.getData();

        return options;
    }

    /**
     * Returns null when no peer info was received.
     */
    private FYOptionData buildPeerOptions() {
        if (peerDialInfo == null) return null;
        return buildFYOptionData(peerDialInfo);
    }

    private FYOptionData buildPstnOptions() {
        if (pstnDialInfo == null)
            return null;
        return buildFYOptionData(pstnDialInfo);
    }

    private void switchToPstnCall() {
        // Switches only when PSTN info with more than 0 minutes exists. Otherwise the current call
        // goes on untouched.
        isPstnCall = pstnDialInfo != null && pstnDialInfo.getMaxCallMinute() > 0;

        Logger.d("-------> switchToPstnCall, SwitchPstnCall:" + isPstnCall);

        if (isPstnCall) {
            rtcEngine.endCall();
            // The hang-up button is disabled between ending the peer call and the new dial.
            // startOutgoingCall turns it back on.
            hangupButton.setEnabled(false);
            startOutgoingCall(false);
        }
    }

    private void startOutgoingCall(boolean peerCall) {
        Logger.d("startOutgoingCall, isPeerCallMode:" + peerCall);
        // The mode is stored before dialing so the end screen knows whether to show a rate. Peer
        // mode needs peerDialInfo, and PSTN mode needs pstnDialInfo.
        isPeerCallMode = peerCall;
        String accountId = UserConfig.getInstance().getAccountId();
        if (peerCall) {
            Logger.d("======>>>>>>>>>>callee is:" + peerDialInfo.getCallee() + " accountId is" + accountId);
            rtcEngine.dialPeer(peerDialInfo.getCallee(), accountId, buildPeerOptions());
            DialStatistics.onPeerDial();
        } else {
            String display = pstnDialInfo.getDisplay();
            boolean isOpus = "opus".equalsIgnoreCase(pstnDialInfo.getCodec());
            rtcEngine.dialPstn(pstnDialInfo.getCallee(), accountId, display, buildPstnOptions(), isOpus);
            DialStatistics.onPstnDial();
        }
        if (!hangupButton.isEnabled())
            hangupButton.setEnabled(true);
    }

    private void bindViews() {
        displayNameView = findViewById(R.id.text_display_name);
        stateView = findViewById(R.id.text_state);
        dtmfView = findViewById(R.id.text_dtmf);

        hideView = findViewById(R.id.text_hide);
        hideView.setOnClickListener(this);
        // The hide control stays invisible until the keypad opens.
        hideView.setVisibility(View.INVISIBLE);

        callGoingPanel = findViewById(R.id.panel_call_going);
        incomingPanel = findViewById(R.id.panel_call_incoming);
        controlPanel = findViewById(R.id.panel_call_control);
        keypadPanel = findViewById(R.id.panel_keypad);

        maxCallMinuteView = findViewById(R.id.text_maxCallMinute);

        CallControlButton answerButton = findViewById(R.id.ccb_answer);
        answerButton.setOnClickListener(this);

        CallControlButton rejectButton = findViewById(R.id.ccb_reject);
        rejectButton.setOnClickListener(this);

        hangupButton = findViewById(R.id.ccb_hangup);
        hangupButton.setOnClickListener(this);
        View keypadButton = findViewById(R.id.text_keypad);
        keypadButton.setOnClickListener(this);

        CheckedTextView muteView = findViewById(R.id.ctv_mute);
        muteView.setOnCheckedChangeListener(this);
        CheckedTextView speakerView = findViewById(R.id.ctv_speaker);
        speakerView.setOnCheckedChangeListener(this);

        DialpadView pad = findViewById(R.id.dialpad_view);
        pad.setOnDialpadClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.ccb_answer:
                // Answering clears isRinging, so onDestroy logs the call as answered.
                isRinging = false;
                incomingPanel.setVisibility(View.GONE);
                callGoingPanel.setVisibility(View.VISIBLE);
                controlPanel.setVisibility(View.VISIBLE);

                rtcEngine.answerCall();
                break;
            case R.id.ccb_hangup:
                // Marks the hang-up as the user's for the end screen, ends the call and closes
                // after the delay.
                hungUpByUser = true;
                rtcEngine.endCall();
                stateView.setText(R.string.call_ended);
                scheduleExit();
                // The end screen opens only after a switch to PSTN.
                if (isPstnCall)
                    startCallEndActivity(getString(R.string.call_cancelled));
                break;
            case R.id.ccb_reject:
                // Rejecting also clears isRinging, so onDestroy logs type 1 and posts no
                // missed-call notice.
                isRinging = false;
                rtcEngine.endCall();
                stateView.setText(R.string.call_ended);
                scheduleExit();
                break;
            case R.id.text_keypad:
                // While the keypad is open, the control panel and the max-minute text are hidden
                // and the hide control shows. text_hide reverses all of this.
                keypadPanel.setVisibility(View.VISIBLE);
                controlPanel.setVisibility(View.GONE);
                hideView.setVisibility(View.VISIBLE);
                maxCallMinuteView.setVisibility(View.INVISIBLE);
                break;
            case R.id.text_hide:
                keypadPanel.setVisibility(View.GONE);
                controlPanel.setVisibility(View.VISIBLE);
                hideView.setVisibility(View.INVISIBLE);
                maxCallMinuteView.setVisibility(View.VISIBLE);
            default:
                break;
        }
    }

    private void playTone(int tone) {
        // if local tone playback is disabled, just return.
        if (!dtmfToneEnabled)
            return;

        // Also do nothing if the phone is in silent or vibrate mode.
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        if ((ringerMode == AudioManager.RINGER_MODE_SILENT)
                || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
            return;
        }

        synchronized (toneLock) {
            if (toneGenerator == null) {
                Logger.w("playTone: mToneGenerator == null, tone: " + tone);
                return;
            }

            // Start the new tone (will stop any playing tone)
            toneGenerator.startTone(tone, 150);
        }

    }

    @Override
    public boolean isDtmfAllowed() {
        return false;
    }

    @Override
    public void onDialpadKeyClick(View view, String letter, int tone) {
        Logger.d("onDialpadKeyClick, letter:" + letter);
        // DTMF is sent only while running. In any other state, the key is logged and dropped.
        if (callState == STATE_RUNNING) {
            dtmfBuffer.append(letter);
            dtmfView.setText(dtmfBuffer.toString());

            if (!TextUtils.isEmpty(letter)) {
                rtcEngine.sendDtmf(letter.charAt(0));
            }
            playTone(tone);
        } else {
            Logger.i("Call State is not running, ignore dtmf.");
        }
    }

    @Override
    public void onDialpadKeyLongClick(View view, String letter) {
        // Do nothing.
    }

    @Override
    public void onCheckedChanged(CheckedTextView view, boolean isChecked) {
        switch (view.getId()) {
            case R.id.ctv_mute:
                rtcEngine.muteLocalAudio(isChecked);
                break;
            case R.id.ctv_speaker:
                rtcEngine.enableSpeaker(isChecked);
                break;
            default:
                break;
        }
    }

    private void setCallState(int state) {
        switch (state) {
            case STATE_INCOMING:
                stateView.setText(R.string.call_incoming);
                showCallNotification(displayName, getString(R.string.call_incoming));
                break;
            case STATE_OUTGOING:
                stateView.setText(R.string.call_outgoing);
                showCallNotification(displayName, getString(R.string.call_outgoing));
                break;
            case STATE_RUNNING:
                stateView.setText(CommonUtils.formatDuration(elapsedSeconds));
                // The running notification is posted only on entering that state, so the
                // per-second ticks update only the text.
                if (callState != state)
                    showCallNotification(displayName, getString(R.string.call_running));
                break;
            case STATE_ENDED:
                stateView.setText(R.string.call_ended);
                break;
            default:
                break;
        }
        // Stored after the switch, so the comparison above still sees the previous state.
        callState = state;
    }

    private boolean isNear(SensorEvent sensorEvent) {
        float distance = sensorEvent.values[0];
        float maxDistance = sensorEvent.sensor.getMaximumRange();
        // Caps the threshold at 4.001. For example, a range of 5 gives 4.001 and a range of 1
        // gives 1, so a reading of 1 on that sensor is not near.
        if (!(maxDistance <= 4.001f)) {
            maxDistance = 4.001f;
        }
        return distance < maxDistance;
    }

    private void setScreenDimmed(boolean dimmed) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        ViewGroup content =
                window.getDecorView().findViewById(android.R.id.content);
        View child = content.getChildAt(0);

        if (dimmed) {
            params.screenBrightness = 0.1f;
            child.setVisibility(View.INVISIBLE);
            // Dimming also turns the navigation bar black on Lollipop and later. Undimming
            // restores the in-call background color there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                getWindow().setNavigationBarColor(getResources().getColor(R.color.black));
        } else {
            // Hands brightness back to the system setting.
            params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            child.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                getWindow().setNavigationBarColor(getResources().getColor(R.color.incall_background));
        }
        window.setAttributes(params);
    }

    private void showCallNotification(String title, String desc) {
        Logger.d("InCallActivity showCallNotification, name:" + title + ", message:" + desc);
        // Nothing is shown when no notifier exists.
        if (callNotifier != null)
            callNotifier.show(title, desc);
    }

}
