package com.pririvan.totalk.ui.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import com.beltanex.base.FYSipManager;
import com.beltanex.core.FYSipCall;
import com.beltanex.core.StandInSipCore;
import com.lzf.easyfloat.EasyFloat;
import com.pririvan.totalk.R;
import com.pririvan.totalk.util.CallFloatUtil;
import com.pririvan.totalk.util.CallManager;
import com.pririvan.totalk.view.CallFloatView;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

/**
 * The in-call screen's controls during an app user call started as the chat screen starts it:
 * mute, speaker, DTMF keypad, the pause while a phone call rings, the floating call bubble that
 * brings the call back, hang-up.
 */
public class InCallControlsTest extends CallTestBase {

    /** The phone's own line changes state (the platform's broadcast). */
    private void phone(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void controlsReachTheEngineDuringAnAppUserCall() throws Exception {
        CallManager.getInstance().startImOutgoingCall(app, "tk100002", "Zoe", null);
        InCallActivity call = start(InCallActivity.class, started(InCallActivity.class));
        waitUntil(() -> callState() == InCallActivity.STATE_RUNNING);
        assertTrue(callSdk.invites().contains("vostk100002"));
        StandInSipCore core = (StandInSipCore) FYSipManager.getLc();

        call.findViewById(R.id.ctv_mute).performClick();
        assertTrue(core.isMicMuted());
        call.findViewById(R.id.ctv_speaker).performClick();
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

        call.findViewById(R.id.text_keypad).performClick();
        assertEquals(View.VISIBLE, call.findViewById(R.id.panel_keypad).getVisibility());
        call.findViewById(R.id.dial_num_5).performClick();
        call.findViewById(R.id.dial_num_pound).performClick();
        assertEquals("5#", core.getSentDtmfs());

        // A phone call rings while on Wi-Fi: the call is paused at once and resumed 3 s after the
        // phone goes idle.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        waitUntil(() -> core.getCalls()[0].getState() == FYSipCall.State.Paused);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        waitUntil(() -> core.getCalls()[0].getState() == FYSipCall.State.StreamsRunning);
        // On mobile data it is paused 3 s after the ring and resumed 5 s after the phone is idle.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals(FYSipCall.State.StreamsRunning, core.getCalls()[0].getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitUntil(() -> core.getCalls()[0].getState() == FYSipCall.State.Paused);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(FYSipCall.State.Paused, core.getCalls()[0].getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil(() -> core.getCalls()[0].getState() == FYSipCall.State.StreamsRunning);

        ShadowSettings.setCanDrawOverlays(true);
        call.findViewById(R.id.calling_minimize_rv).performClick();
        assertTrue(call.isFinishing());
        assertTrue(EasyFloat.isShow(CallFloatUtil.TAG));

        // A tap on the bubble brings the call screen back and takes the bubble away.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        windows.getViews().stream().filter(v -> v instanceof CallFloatView).findFirst().get().performClick();
        assertFalse(EasyFloat.isShow(CallFloatUtil.TAG));
        InCallActivity back = start(InCallActivity.class, started(InCallActivity.class));
        press(back.findViewById(R.id.ccb_hangup));
        waitUntil(() -> callInfo() == null);
        assertTrue(back.isFinishing());
    }
}
