/*
 * Runs two repeating jobs on the main looper. While ipSetting is true it publishes the chosen
 * media IP every 10 seconds, and while updating is true it re-sends an update for the current SIP
 * call every 20 seconds. startSetIp and startUpdate set the flags and schedule the first run, and
 * handleMessage does the work and reschedules while its flag holds. A cleared flag or a failed
 * precondition inside setIp or updateCall goes through destroyIpSet or destroyUpdate, which remove
 * pending messages and drop the shared singleton so the next getInstance builds a new one.
 */
package com.beltanex.sdk.engine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.beltanex.base.FYSipManager;
import com.beltanex.core.FYSipCall;
import com.beltanex.core.FYSipCallParams;
import com.beltanex.core.FYSipCore;
import com.beltanex.sdk.Logger;

import java.lang.ref.WeakReference;

public class IpSetHandler extends Handler {

    private static final int MESSAGE_MEDIA_SET = 5;
    private static final int MESSAGE_MEDIA_UPDATE = 6;
    private static final int MEDIA_SET_DELAY = 10000;
    private static final int MEDIA_SET_TIMEOUT = 20000;

    /**
     * Setting either flag false from outside stops its cycle at the next tick, because setIp or
     * updateCall then tears it down.
     */
    public static boolean ipSetting;
    public static boolean updating;

    private static IpSetHandler instance;
    private WeakReference<Context> contextRef;

    private IpSetHandler(Looper looper, Context context) {
        super(looper);
        contextRef = new WeakReference<>(context);
    }

    /**
     * Not synchronized. The context is stored only on first creation, and later calls ignore ctx.
     */
    public static IpSetHandler getInstance(Context ctx) {
        if (instance == null) {
            instance = new IpSetHandler(Looper.getMainLooper(), ctx);
        }

        return instance;
    }

    public void startSetIp() {
        Logger.logDebug("IpSetHandler, start setIp sIsIpSetIng: " + ipSetting);
        // Checking both the flag and a pending message keeps a second start from doubling the
        // cycle.
        if (ipSetting || hasMessages(MESSAGE_MEDIA_SET)) {
            return;
        }

        ipSetting = true;
        // Publishes once right away, then every MEDIA_SET_DELAY ms through handleMessage.
        setIp();
        sendEmptyMessageDelayed(MESSAGE_MEDIA_SET, MEDIA_SET_DELAY);
    }

    public void setIp() {
        Logger.logDebug("IpSetHandler, sp-set sipAddress: " + SdkConfig.getSipAddress() + "， bestIp: " + SdkConfig.bestMediaIp + " sIsIpSetIng: " + ipSetting);
        if (!ipSetting) {
            destroyIpSet();
            return;
        }
        String mediaServerAddrs = SdkConfig.getSipAddress();
        // Needs both a SIP address and a best media IP; if either is missing, the whole IP-set
        // cycle stops.
        if (TextUtils.isEmpty(mediaServerAddrs) || TextUtils.isEmpty(SdkConfig.bestMediaIp)) {
            destroyIpSet();
            return;
        }

        // Each tick builds a new publisher with no listener, so publish results are not reported
        // back to this class.
        MediaSetPublisher mediaMsSetPublisher = new MediaSetPublisher(null);
        mediaMsSetPublisher.publishIpSet(mediaServerAddrs, SdkConfig.vosUserId, SdkConfig.bestMediaIp);
    }

    public void updateCall() {
        FYSipCore lc = FYSipManager.getLc();
        FYSipCall lCall = lc.getCurrentCall();
        if (lCall == null) {
            Logger.logWarn("IpSetHandler,send updateCall lCall is null");
            destroyUpdate();
            return;
        }

        Logger.logDebug("IpSetHandler, send updateCall sIsUpDate: " + updating);
        // The null-call check comes first, so a missing call ends the update cycle even while
        // updating is true.
        if (!updating) {
            destroyUpdate();
            return;
        }

        FYSipCallParams params = lc.createCallParams(lCall);
        Logger.logDebug("IpSetHandler, send updateCall");

        lc.updateCall(lCall, params);
    }

    @Override
    public void handleMessage(Message msg) {
        if (MESSAGE_MEDIA_SET == msg.what) {
            setIp();
            // hasMessages keeps a message already queued by startSetIp from being joined by a
            // second one.
            if (ipSetting && !hasMessages(MESSAGE_MEDIA_SET)) {
                sendEmptyMessageDelayed(MESSAGE_MEDIA_SET, MEDIA_SET_DELAY);
            }
        } else if (MESSAGE_MEDIA_UPDATE == msg.what) {
            updateCall();
            if (updating && !hasMessages(MESSAGE_MEDIA_UPDATE)) {
                sendEmptyMessageDelayed(MESSAGE_MEDIA_UPDATE, MEDIA_SET_TIMEOUT);
            }
        }
    }

    public void destroyIpSet() {
        try {
            Logger.logDebug("IpSetHandler, doDestroyIpSet()");
            removeMessages(MESSAGE_MEDIA_SET);
            ipSetting = false;

            if (null != contextRef) {
                contextRef.clear();
                contextRef = null;
            }
            if (null != instance) {
                instance = null;
            }
        } catch (Exception e) {
            Logger.logError("IpSetHandler, doDestroyIpSet() error:" + e.getMessage());
        }
    }

    public void destroyUpdate() {
        try {
            Logger.logDebug("IpSetHandler, doDestroyUpdate()");
            updating = false;
            removeMessages(MESSAGE_MEDIA_UPDATE);
            // Both cycles share one singleton, so it is dropped here only when the IP-set cycle is
            // not also running.
            if (!ipSetting && null != contextRef) {
                contextRef.clear();
                contextRef = null;
            }
            if (!ipSetting && null != instance) {
                instance = null;
            }
        } catch (Exception e) {
            Logger.logError("IpSetHandler, doDestroyUpdate() error:" + e.getMessage());
        }
    }

    public void startUpdate(boolean flag) {
        if (updating || hasMessages(MESSAGE_MEDIA_UPDATE)) {
            return;
        }
        updating = true;
        // Passing true makes the first update come after 5 seconds instead of 20; later updates
        // always use MEDIA_SET_TIMEOUT.
        if (flag) {
            sendEmptyMessageDelayed(MESSAGE_MEDIA_UPDATE, 5000L);
        } else {
            sendEmptyMessageDelayed(MESSAGE_MEDIA_UPDATE, MEDIA_SET_TIMEOUT);
        }
    }
}
