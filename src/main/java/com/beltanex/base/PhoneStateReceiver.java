/*
 * Reacts to phone-state broadcasts during an active, non-channel SIP call: a ringing phone pauses
 * all calls, immediately on network type 1 and after 3 s on higher types, and a later idle resumes
 * them after a delay. Pausing and resuming run as CallStateHandler messages 1 and 2, and
 * needResumeCall links a ringing to the idle that follows.
 */
package com.beltanex.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.beltanex.core.FYSipCall;
import com.beltanex.sdk.Logger;
import com.beltanex.sdk.engine.CallType;
import com.beltanex.sdk.engine.NetUtil;

public class PhoneStateReceiver extends BroadcastReceiver {
    /**
     * Set by each ringing broadcast and read on idle; idle does not clear it, so it keeps the
     * value from the latest ringing.
     */
    private boolean needResumeCall = false;
    /**
     * The no-argument Handler constructor binds it to the Looper of the thread that creates this
     * receiver, and pause and resume then run on that thread.
     */
    private CallStateHandler stateHandler = new CallStateHandler();

    /**
     * Drops queued pause and resume messages so neither fires later; a resume retry chain stops as
     * well, because each retry is itself a queued message 2.
     */
    public void cancelPendingMessages() {
        if (stateHandler != null) {
            if (stateHandler.hasMessages(1)) {
                stateHandler.removeMessages(1);
            }
            if (stateHandler.hasMessages(2)) {
                stateHandler.removeMessages(2);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        Logger.reportInfo("PhoneStateReceiver, new state=" + state
                + ", callType=" + CallType.getStateName());
        int networkType = NetUtil.getNetworkType(context);
        String desc = NetUtil.networkTypeName(networkType);
        Logger.logInfo("PhoneStateReceiver, network: " + desc);

        if (!FYSipManager.isReady()) {
            Logger.reportWarn("PhoneStateReceiver, FYSipManager not ready, return");
            return;
        }

        if (CallType.isIdle()) {
            Logger.reportInfo("PhoneStateReceiver, CallType is idle, return");
            return;
        }
        if (CallType.isChannel()) {
            Logger.reportInfo("PhoneStateReceiver, CallType to channel, return");
            return;
        }

        // Only RINGING and IDLE are handled; any other state, such as OFFHOOK, is just logged.
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            FYSipManager.setPhoneIdle(false);
            if (networkType < 1) {//不可用网络 不暂停服务
                needResumeCall = false;
                Logger.reportInfo("PhoneStateReceiver, network=unavailable, don't pause call");

            } else if (networkType == 1) {//wifi 立即暂停服务
                needResumeCall = true;
                FYSipManager.getLc().pauseAllCalls();
                Logger.reportInfo("PhoneStateReceiver, network=wifi, pauseAllCalls");

            } else if (networkType > 1) {//其他网络 延迟3秒
                needResumeCall = true;
                stateHandler.sendEmptyMessageDelayed(1, 3000);
                Logger.reportInfo("PhoneStateReceiver, network=" + desc + ", pauseAllCalls delay 3s");
            }
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            FYSipManager.setPhoneIdle(true);
            if (needResumeCall) {
                if (networkType == 1) {// wifi 延迟3秒恢复服务
                    stateHandler.sendEmptyMessageDelayed(2, 3000);
                    Logger.logInfo("PhoneStateReceiver, state to idle, resumeAllCalls ----1");
                } else {// 其他网络 延迟5秒
                    Logger.logInfo("PhoneStateReceiver, state to idle, resumeAllCalls delay 3s");
                    stateHandler.sendEmptyMessageDelayed(2, 5000);
                }
            } else {
                Logger.reportInfo("PhoneStateReceiver, mNeedResumeCall false, don't resume call");
            }
        }
    }

    private static class CallStateHandler extends Handler {

        /**
         * Counts resume attempts in one chain and is reset when a chain ends, either by success or
         * after the fourth attempt.
         */
        private int retryCount = 0;

        /**
         * Tries every call even after one fails, because &= keeps the loop going; with no calls it
         * returns true, and with a core that is not ready it returns false.
         */
        private boolean resumeAllCalls() {
            if (!FYSipManager.isReady()) {
                return false;
            }
            boolean ret = true;
            for (FYSipCall call : FYSipManager.getLc().getCalls()) {
                ret &= FYSipManager.getLc().resumeCall(call);
            }
            return ret;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    FYSipManager.getLc().pauseAllCalls();
                    break;
                case 2:
                    retryCount++;
                    boolean ret = resumeAllCalls();
                    Logger.logInfo("resumeAllCalls ret: " + ret + ", retryCount: " + retryCount);
                    // Trace: failing attempts 1 to 3 requeue message 2 after 1000 ms, and a
                    // failing attempt 4 gives up, so at most four attempts are made.
                    if (!ret && retryCount < 4) {
                        sendMessageDelayed(obtainMessage(2), 1000);
                    } else {
                        retryCount = 0;
                    }
                    break;
            }
        }
    }
}
