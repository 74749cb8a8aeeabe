/*
 * Runs delayed call-push timeouts on the main thread: a missed-call check 15 s after
 * scheduleMissedCall and a chat-room cleanup 30 s after scheduleRoomCall. Each scheduler packs its
 * arguments into a Bundle under fixed keys, and handleMessage reads them back. When a timeout
 * fires, the handler compares the shared InCallVM call info and CallManager state with the bundle.
 * If the call is still unanswered or is still the same room, it resets the call state, and for
 * missed calls it records the call through insertMissedCall.
 */
package com.pririvan.totalk.push;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.CallLog;
import android.text.TextUtils;

import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.database.MessageStore;
import com.pririvan.totalk.ui.dial.InCallActivity;
import com.pririvan.totalk.ui.dial.viewmode.InCallVM;
import com.pririvan.totalk.util.CallManager;
import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.vo.InCallVO;

public class CallPushHandler extends Handler {

    private static final long MISSED_CALL_DELAY_MS = 15 * 1000L;
    private static final long SHORT_DELAY_MS = 5 * 1000L;
    private static final long ROOM_CALL_DELAY_MS = 30 * 1000L;
    private static final int MSG_INSERT_MISSED_CALL = 3;
    private static final int MSG_ROOM_CALL_CLEAR = 4;

    /**
     * Equal to MSG_ROOM_CALL_CLEAR, so the messages scheduled or removed under this code are the
     * ones handleMessage handles as room-call cleanup.
     */
    private static final int MSG_ROOM_CALL_REMOVE = 4;

    /**
     * Binding to the main looper makes handleMessage read view-model state and call CallManager on
     * the UI thread, whatever thread schedules the messages.
     */
    public CallPushHandler() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle bundle = msg.getData();
        int what = msg.what;
        switch (what) {
            case MSG_ROOM_CALL_CLEAR:
                AppLogger.debug("CallPushHandler, handleMessage clear chat room call data");
                if (null == bundle) {
                    AppLogger.debug("CallPushHandler, handleMessage bundle is null, return");
                    return;
                }
                // Only a current chat-room call whose number equals this roomId is reset. If the
                // user moved to another call or room within the 30 s, nothing is cleared.
                String number = bundle.getString("roomId");
                InCallVM inCallViewModel = App.instance().getAppViewModelProvider().get(InCallVM.class);
                InCallVO inCallVO = inCallViewModel.getCallInfo().getValue();
                if (null != inCallVO && inCallVO.isChatRoom() &&
                        TextUtils.equals(inCallVO.getNumber(), number)) {
                    // 群拨超过指定时间，当前通话仍是该房间，清空数据
                    AppLogger.debug("CallPushHandler, handleMessage  clearCallData");
                    CallManager.getInstance().resetCallState();
                }
                break;
            case MSG_INSERT_MISSED_CALL:
                if (null == bundle) {
                    AppLogger.debug("CallPushHandler, handleMessage bundle is null, return");
                    return;
                }
                String callee = bundle.getString("callee");
                String userName = bundle.getString("userName");
                String insertMissNumber = bundle.getString("number");
                String secondNumber = bundle.getString("second_number");
                boolean isImUser = bundle.getBoolean("isImUser");

                // Without a callee there is no pending push call to match, so the timeout is
                // dropped.
                if (TextUtils.isEmpty(callee)) {
                    return;
                }
                boolean hasPushIncomingCall = CallManager.getInstance().hasPushIncomingCall(callee);
                InCallVM inCallViewModel2 = App.instance().getAppViewModelProvider().get(InCallVM.class);
                InCallVO inCallVO2 = inCallViewModel2.getCallInfo().getValue();
                // 来电无响应，将话务转成未接
                if (null != inCallVO2 && inCallVO2.getCallState() == InCallActivity.STATE_PUSH_INCOMING && !inCallVO2.isHangUp()) {
                    AppLogger.debug("CallPushHandler, handleMessage: call not response, remove vo and insert");
                    insertMissedCall(inCallVO2.isImUser(), true, inCallVO2.getUserId(), inCallVO2.getNumber(), secondNumber);
                    CallManager.getInstance().resetCallState();
                    CallManager.getInstance().stopForegroundService();
                } else if (hasPushIncomingCall) {
                    AppLogger.debug("CallPushHandler, handleMessage insertMissCall: " + insertMissNumber
                            + " secondNumber: " + secondNumber);
                    insertMissedCall(isImUser, false, userName, insertMissNumber, secondNumber);
                }
                break;
        }
    }

    /**
     * When isInCall is false, the foreground call service is started first. For IM users, a
     * missed-call message is sent to id. For other users, the new-missed-call flag is set, a
     * MISSED_TYPE call-log row is written for number and secondNumber, and a call-log-change
     * broadcast goes out.
     */
    public void insertMissedCall(boolean isImUser, boolean isInCall, String id, String number, String secondNumber) {
        if (!isInCall) {
            CallManager.getInstance().startForegroundCallService();
        }
        if (isImUser) {
            CallManager.getInstance().sendCallMessage(true,
                    App.instance().getString(R.string.missed_call), id, true);
        } else {
            AppConfig.getInstance().setNewMissCall(true);
            MessageStore.getInstance(App.instance()).insertCallLog(number, secondNumber,
                    CallLog.Calls.MISSED_TYPE, 0L);
            App.sendCallLogChangeBroadcast();
        }
    }

    public void removeRoomCallMessage() {
        // Drops every pending room-call timeout at once, whatever roomId each one carries.
        if (hasMessages(MSG_ROOM_CALL_REMOVE)) {
            AppLogger.debug("CallPushHandler, removeCmdRoomCallMessage");
            removeMessages(MSG_ROOM_CALL_REMOVE);
        }
    }

    public void scheduleRoomCall(String roomId) {
        Message msg = Message.obtain();
        msg.what = MSG_ROOM_CALL_REMOVE;
        Bundle data = new Bundle();
        data.putString("roomId", roomId);
        msg.setData(data);
        sendMessageDelayed(msg, ROOM_CALL_DELAY_MS);
    }

    public void scheduleMissedCall(boolean isImUser, String callee, String number, String secondNumber, String userName) {
        Message msg = Message.obtain();
        msg.what = MSG_INSERT_MISSED_CALL;
        Bundle data = new Bundle();
        data.putString("callee", callee);
        data.putBoolean("isImUser", isImUser);
        data.putString("number", number);
        if (!TextUtils.isEmpty(secondNumber)) {
            data.putString("second_number", secondNumber);
        }
        if (!TextUtils.isEmpty(userName)) {
            data.putString("userName", userName);
        }
        msg.setData(data);
        sendMessageDelayed(msg, MISSED_CALL_DELAY_MS);
    }

}
