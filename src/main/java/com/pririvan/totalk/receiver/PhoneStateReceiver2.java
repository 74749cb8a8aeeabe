/*
 * Ends an incoming cellular call while the app's own call is incoming, outgoing or connected. Each
 * phone-state broadcast is checked against TelephonyManager's current call state rather than the
 * state extra. When that state is ringing during such a call, the call is ended through the hidden
 * telephony interface, reached by reflection.
 */
package com.pririvan.totalk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.CallState;

import java.lang.reflect.Method;

public class PhoneStateReceiver2 extends BroadcastReceiver {

    private static boolean ringing = false;
    private static boolean rejectEnabled = false;

    private void rejectCall(Context ctx) {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // getITelephony is hidden, so it is looked up on the runtime TelephonyManager class
            // and made accessible before it is invoked.
            Class<?> c = Class.forName(tm.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            // ITelephony's endCall and cancelMissedCallsNotification are gone from the current
            // SDK's stubs, so they are reached by name as well.
            Object telephonyService = m.invoke(tm);
            telephonyService.getClass().getMethod("endCall").invoke(telephonyService);

            // Runs only after endCall succeeds; any failure in the chain, including a missing
            // method, lands in the catch and is logged as a warning with no other effect.
            telephonyService.getClass().getMethod("cancelMissedCallsNotification").invoke(telephonyService);
        } catch (Exception e) {
            AppLogger.warn("rejectCall error", e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        AppLogger.debug("CallReceiver, receive action: " + action);
        AppLogger.debug("CallReceiver, current net type: " + AppUtils.isNetworkAvailable(context));
        if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
            AppLogger.debug("CallReceiver action is not PHONE_STATE, ignore.");
            return;
        }

        String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        AppLogger.debug("CallReceiver, phoneState: " + phoneState);
        String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

        // 来电
        switch (((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getCallState()) {
            case TelephonyManager.CALL_STATE_RINGING:
                ringing = true;
                if (CallState.isIncoming() || CallState.isOutgoing() || CallState.isConnect()) {
                    rejectCall(context);
                }
                break;
            default:
                break;
        }
    }
}
