/*
 * Handles the actions fired from call and message notifications. Accept and decline both clear the
 * push call state and set the answer or hang-up flag on the shared call info. Accept then opens
 * the call screen, and decline resets the service's call state. The full-screen actions open the
 * matching activity. The in-call view model comes from the app-wide provider, so these changes
 * reach whatever observes the same call info.
 */
package com.pririvan.totalk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pririvan.totalk.App;
import com.pririvan.totalk.service.InCallService;
import com.pririvan.totalk.ui.dial.ChatRoomInCallActivity;
import com.pririvan.totalk.ui.dial.InCallActivity;
import com.pririvan.totalk.ui.dial.viewmode.InCallVM;
import com.pririvan.totalk.ui.login.TranslucentActivity;
import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.util.CallManager;
import com.pririvan.totalk.vo.InCallVO;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_INCALL_FULL_SCREEN = "com.pririvan.totalk.incall.ACTION_FULL_SCREEN";
    public static final String ACTION_MSG_FULL_SCREEN = "com.pririvan.totalk.msg.ACTION_FULL_SCREEN";
    public static final String ACTION_DECLINE_VIDEO_UPGRADE_REQUEST = "com.pririvan.totalk.ACTION_DECLINE_VIDEO_UPGRADE_REQUEST";
    public static final String ACTION_ACCEPT_VIDEO_UPGRADE_REQUEST = "com.pririvan.totalk.ACTION_ACCEPT_VIDEO_UPGRADE_REQUEST";
    InCallVM inCallVM = App.instance().getAppViewModelProvider().get(InCallVM.class);

    /**
     * Chooses the chat room or regular in-call activity from the current call info and opens
     * nothing when it is null; the call session is stopped in either case.
     */
    private void startCallScreen(Context context) {
        InCallVO value = inCallVM.getCallInfo().getValue();
        if (value != null) {
            if (value.isChatRoom()) {
                ChatRoomInCallActivity.startInCallActivity(context);
            } else {
                InCallActivity.startInCallActivity(context);
            }
        }
        InCallService.stopCallSession();
    }

    private void declineVideoUpgrade() {
        AppLogger.debug("NotificationBroadcastReceiver, declineUpgradeRequest");
        InCallService.resetCallState();
    }

    private void startTranslucentScreen(Context context) {
        TranslucentActivity.startTranslucentActivity(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        AppLogger.info("NotificationBroadcastReceiver from Notification: " + action);
        if (action == null) {
            return;
        }

        // Read once before the switch. The accept and decline branches change this same object in
        // place and then post it, so observers are notified later on the main thread while
        // getValue already returns the changed object.
        InCallVO value = inCallVM.getCallInfo().getValue();
        switch (action) {
            case ACTION_ACCEPT_VIDEO_UPGRADE_REQUEST:
                CallManager.getInstance().clearPushCallState();
                if (value != null) {
                    value.setAnswer(true);
                    inCallVM.getCallInfo().postValue(value);
                }
                startCallScreen(context);
                break;
            case ACTION_DECLINE_VIDEO_UPGRADE_REQUEST:
                CallManager.getInstance().clearPushCallState();
                if (value != null) {
                    value.setHangUp(true);
                    inCallVM.getCallInfo().postValue(value);
                    // Only a call still in the push-incoming state also has CallManager's call
                    // state reset; the service's call state is reset for every decline after this.
                    if (value.getCallState() == InCallActivity.STATE_PUSH_INCOMING) {
                        CallManager.getInstance().resetCallState();
                    }
                }
                declineVideoUpgrade();
                break;
            case ACTION_INCALL_FULL_SCREEN:
                startCallScreen(context);
                break;
            case ACTION_MSG_FULL_SCREEN:
                startTranslucentScreen(context);
                break;
        }
    }
}
