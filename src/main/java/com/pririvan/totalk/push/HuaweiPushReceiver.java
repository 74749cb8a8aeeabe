/*
 * Receives Huawei push callbacks and passes them to PushManager. A new token is stored in the
 * static sToken and, when it is non-empty, bound to the account on the main thread with type
 * "huawei". Message payloads are decoded as UTF-8 and posted to PushManager's handler. Events and
 * push-state changes are only logged. PushManager.unregisterPush later reads sToken to delete the
 * Huawei token.
 */
package com.pririvan.totalk.push;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.pririvan.totalk.util.CallManager;
import com.pririvan.totalk.util.Logger;
import com.huawei.hms.support.api.push.PushReceiver;

public class HuaweiPushReceiver extends PushReceiver {

    private final static String KEY_MSG = "pushMsg";

    /**
     * Holds the last token delivered to onToken. PushManager.unregisterPush reads it when it
     * removes the Huawei registration.
     */
    public static String sToken;

    @Override
    public void onToken(Context context, String sToken, Bundle bundle) {
        String belongId = bundle.getString("belongId");
        // The parameter has the same name as the static field, so the class-qualified name is
        // needed to store it.
        HuaweiPushReceiver.sToken = sToken;

        Logger.debug("==== HuaweiPushReceiver, onToken, belongId=" + belongId);
        Logger.debug("==== HuaweiPushReceiver, onToken, sToken=" + HuaweiPushReceiver.sToken);

        if (!TextUtils.isEmpty(HuaweiPushReceiver.sToken)) {
            // The bind request is posted to the main thread through CallManager rather than sent
            // from this callback.
            CallManager.getInstance().postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    PushManager.getInstance(context).bindPushInfo(HuaweiPushReceiver.sToken, "huawei");
                }
            });

        } else {
            Logger.error("HuaweiPushReceiver, onToken is empty ");
        }
    }

    @Override
    public boolean onPushMsg(final Context context, byte[] bytes, Bundle bundle) {
        try {
            // A decoding or posting failure is caught below, so this callback never throws.
            String msg = new String(bytes, "UTF-8");
            Logger.debug("==== HuaweiPushReceiver, onPushMsg, message=" + msg);

            PushManager.getInstance(context).postPushMessage(msg);
        } catch (Exception e) {
            Logger.error("HuaweiPushReceiver, onPushMsg error", e);
        }

        // Returns false in every case, whether or not the message was posted.
        return false;
    }

    @Override
    public void onEvent(Context context, Event event, Bundle bundle) {
        Logger.debug("==== HuaweiPushReceiver, onEvent, event=" + event);
        Logger.debug("==== HuaweiPushReceiver, onEvent, message=" + bundle.getString(KEY_MSG));

        // After logging, the event still goes to the superclass handling.
        super.onEvent(context, event, bundle);
    }

    @Override
    public void onPushState(Context context, boolean pushState) {
        Logger.debug("==== HuaweiPushReceiver, onPushState, pushState=" + pushState);
    }
}
