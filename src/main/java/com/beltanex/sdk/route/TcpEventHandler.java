/*
 * Moves TCP membership events and connector lookups onto the main thread through a Handler bound
 * to the main looper. dispatchEvent may be called from any thread; it queues the event, and
 * handleMessage turns each member entry into join, leave, mute or error callbacks on the
 * registered FYRtcEventHandler. scheduleKeepAlive and scheduleHeartbeat each delay a call to
 * TcpManager.fetchConnectorAddress by five seconds.
 */
package com.beltanex.sdk.route;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.beltanex.sdk.FYError;
import com.beltanex.sdk.FYRtcEventHandler;
import com.beltanex.sdk.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

class TcpEventHandler extends Handler {

    private static final int DISPATCH = 1;
    private static final int CONNECTOR_ADDRESS = 2;
    private static final int HEARTBEAT = 3;

    private FYRtcEventHandler eventHandler; // dispatch running on main thread

    TcpEventHandler() {
        super(Looper.getMainLooper());
    }

    void setEventHandler(FYRtcEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    /**
     * Removing the pending message first keeps at most one queued. Calls less than 5000 ms apart
     * push the lookup back instead of running it twice.
     */
    void scheduleKeepAlive() {
        if (hasMessages(CONNECTOR_ADDRESS)) {
            removeMessages(CONNECTOR_ADDRESS);
        }
        sendEmptyMessageDelayed(CONNECTOR_ADDRESS, 5000L);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case DISPATCH:
                // With no handler set, the event is dropped rather than kept for a handler set
                // later.
                if (eventHandler == null) {
                    Logger.logWarn("FYRtcHandler isnull, can't dispatch tcp event.");
                    return;
                }
                JSONObject event = (JSONObject) msg.obj;
                dispatchMembers(event);
                break;
            case CONNECTOR_ADDRESS:
                TcpManager.getInstance().fetchConnectorAddress();
                break;
            case HEARTBEAT:
                TcpManager.getInstance().fetchConnectorAddress();
                break;
        }
    }

    void dispatchEvent(JSONObject event) {
        Message m = obtainMessage(DISPATCH);
        m.obj = event;
        m.sendToTarget();
    }

    /**
     * The user's own entry is skipped only for add, del and list; mute, unmute and failed are
     * reported for every member, including self. Any exception, such as a member without userId or
     * a list entry without muted, stops the loop, so later members of that event go unreported.
     */
    private void dispatchMembers(JSONObject event) {
        try {
            JSONArray members = event.getJSONArray("members");
            if (members == null) {
                Logger.logWarn("[tcp] >>> DispatchHandler, dispatch, get members is null");
                return;
            }
            String userId = TcpManager.getInstance().getTcpUserId();
            String eventName = event.getString("event");
            int length = members.length();
            for (int i = 0; i < length; ++i) {
                JSONObject member = members.getJSONObject(i);
                String memberUserId = member.getString("userId");
                if ("mute".equals(eventName)) {
                    eventHandler.onUserMuteAudio(memberUserId, true);
                } else if ("unmute".equals(eventName)) {
                    eventHandler.onUserMuteAudio(memberUserId, false);
                } else if ("add".equals(eventName)) {
                    if (!memberUserId.equals(userId)) {
                        eventHandler.onUserJoined(memberUserId);
                    }
                } else if ("del".equals(eventName)) {
                    if (!memberUserId.equals(userId)) {
                        eventHandler.onUserOffline(memberUserId);
                    }
                } else if ("list".equals(eventName)) {
                    if (!memberUserId.equals(userId)) {
                        eventHandler.onUserJoined(memberUserId);
                    }
                    if (member.getBoolean("muted")) {
                        eventHandler.onUserMuteAudio(memberUserId, true);
                    }
                } else if ("failed".equals(eventName)) {
                    // eventReason is read from the event, not the member, so each member of a
                    // failed event yields one FYError with the same reason and that member's
                    // userId.
                    String reason = event.getString("eventReason");
                    FYError error = new FYError(302100, reason, memberUserId);
                    eventHandler.onError(error);
                } else {
                    Logger.reportWarn("[tcp] DispatchHandler, dispatch, unknown event:" + eventName);
                }
            }
        } catch (Exception e) {
            Logger.reportError("[tcp] DispatchHandler, dispatch error:" + e.getMessage());
        }
    }

    /**
     * Uses its own message code, so a pending heartbeat and a pending keep-alive are independent
     * and both can fire.
     */
    void scheduleHeartbeat() {
        if (hasMessages(HEARTBEAT)) {
            removeMessages(HEARTBEAT);
        }
        sendEmptyMessageDelayed(HEARTBEAT, 5000L);
    }
}
