/*
 * Handles Xiaomi push callbacks. When a notification arrives or is clicked, shown notifications
 * are cleared and the message content is forwarded to PushManager's handler. Pass-through messages
 * and general command results are only logged. A successful register result binds the returned
 * registration id to the account with type "xiaomi".
 */
package com.pririvan.totalk.push;

import android.content.Context;

import com.pririvan.totalk.util.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class MiPushReceiver extends PushMessageReceiver {

    /**
     * Only the content string is forwarded. A notification that triggers both the arrived and
     * clicked callbacks is forwarded once per callback.
     */
    private void prepareReceiveCall(final Context context, MiPushMessage message) {
        PushManager.getInstance(context).postPushMessage(message.getContent());
    }

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        Logger.debug("onReceivePassThroughMessage, message:" + message);
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        Logger.debug("onNotificationMessageClicked, message:" + message);
        MiPushClient.clearNotification(context);
        prepareReceiveCall(context, message);
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        Logger.debug("onNotificationMessageArrived, message:" + message);
        MiPushClient.clearNotification(context);
        prepareReceiveCall(context, message);
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        Logger.debug("onCommandResult, message:" + message);
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        Logger.debug("onReceiveRegisterResult, message:" + message);
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // For a register command, the first argument is the registration id. It is null when the
        // argument list is missing or empty.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);

        // Only register commands are acted on; any other command in this callback is only logged.
        if (MiPushClient.COMMAND_REGISTER.equals(command)) {
            // A result code of 0 means success. Only then is the id bound, and a null id would be
            // passed on as is.
            if (message.getResultCode() == 0L) {
                PushManager.getInstance(context).bindPushInfo(cmdArg1, "xiaomi");

                Logger.debug("============register_success, regId:" + cmdArg1);
            } else {
                Logger.debug("============register_fail");
            }
        }
    }
}
