/*
 * Watches phone-state broadcasts and ends a ringing cellular call while the app's CallState
 * reports an incoming, outgoing or connected call. Any other action or state only logs and
 * returns. The hangup goes through the hidden telephony interface by reflection.
 */
package com.pririvan.totalk.business;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.pririvan.totalk.util.CallState;
import com.pririvan.totalk.util.CommonUtils;
import com.pririvan.totalk.util.Logger;

import java.lang.reflect.Method;

public class CallReceiver extends BroadcastReceiver {

    private static CallReceiver receiver;

    private CallReceiver() {}

    /**
     * The first call creates the receiver and later calls return the same object.
     */
    public static CallReceiver getInstance() {
        if (receiver == null) {
            receiver = new CallReceiver();
        }
        return receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.debug("CallReceiver, receive action: " + action);
        // The network type is only logged and does not affect the outcome.
        String currentNetType = CommonUtils.getNetType(context);
        Logger.debug("CallReceiver, current net type: " + currentNetType);
        if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
            Logger.debug("CallReceiver action is not PHONE_STATE, ignore.");
            return;
        }
        String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        Logger.debug("CallReceiver, phoneState: " + phoneState);
        // Only RINGING passes. IDLE and OFFHOOK return here, and so does a missing state, because
        // equalsIgnoreCase(null) is false.
        if (!TelephonyManager.EXTRA_STATE_RINGING.equalsIgnoreCase(phoneState)) {
            return;
        }

        if (CallState.isIncoming() || CallState.isOutgoing() || CallState.isConnect()) {
            // 在通话中有电话呼入
            rejectCall(context);
        }
    }


    /**
     * 通话中挂断来电
     */
    private void rejectCall(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // getITelephony is looked up on the runtime class of the manager and made accessible,
            // because it is not public API.
            Method getITelephonyMethod = Class.forName(telephonyManager.getClass().getName()).getDeclaredMethod("getITelephony");
            getITelephonyMethod.setAccessible(true);
            // ITelephony is gone from the SDK's stubs, so its methods are reached by name as well.
            Object iTelephony = getITelephonyMethod.invoke(telephonyManager);
            //挂断电话
            iTelephony.getClass().getMethod("endCall").invoke(iTelephony);
            // After the hangup, the missed-call notification is cleared so the rejected call does
            // not show as missed. Any exception in the chain is logged and swallowed.
            iTelephony.getClass().getMethod("cancelMissedCallsNotification").invoke(iTelephony);
        } catch (Exception e) {
            Logger.info("rejectCall error", e);
        }
    }
}
