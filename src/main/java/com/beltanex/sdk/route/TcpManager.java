/*
 * Keeps one shared Pomelo TCP connection that receives conference push messages and hands them to
 * a TcpEventHandler. startRecvTcpMsg copies the credentials from SdkConfig, then either asks
 * GateRoute for a connector address (onAddress then connects) or, when a gate address is already
 * cached, logs in through ConnectorRoute right away. Connection events arrive in handle. A connect
 * leads to a login, and a failed connect clears the cached address and asks the gate again. A
 * disconnect reconnects only once onRetry has set reconnectWhenDisconnect. Each onConference push
 * is acknowledged, checked against recent msgIds and the current SdkConfig.channelId, then
 * dispatched; destroyClient frees the native client and drops the singleton.
 */
package com.beltanex.sdk.route;

import android.text.TextUtils;

import com.beltanex.core.PomeloClient;
import com.beltanex.sdk.FYRtcEventHandler;
import com.beltanex.sdk.LogConfig;
import com.beltanex.sdk.Logger;
import com.beltanex.sdk.engine.NetUtil;
import com.beltanex.sdk.engine.SdkConfig;

import java.util.LinkedList;

import org.json.JSONObject;

public class TcpManager implements PomeloClient.EventHandler, GateRoute.GateCallback, ConnectorRoute.LoginCallback {
    /**
     * Created lazily by getInstance and reset to null by destroyClient, so the next getInstance
     * builds a new client.
     */
    private static TcpManager instance;

    private PomeloClient pomeloClient;
    /**
     * Id returned when this object registered as the client's event handler; destroyClient needs
     * it to unregister.
     */
    private int eventHandlerId;
    /**
     * Address passed to GateRoute for every gate lookup, taken from SdkConfig.callAddress in
     * startRecvTcpMsg.
     */
    private String tcpAddress;
    /**
     * Connector endpoint reported by the gate; it counts as usable only while isGateRouteValid
     * accepts it, and resetGateAddress clears it.
     */
    private String gateAddress;
    private int gatePort;

    private String tcpUserId;
    private String tcpPwd;
    // 已收到消息的msgId检查队列，收到tcp时检查队列中是否已存在，存在表示消息是重复消息，不进行处理
    // 只保留最新的消息记录，也就是只有最近的消息是有可能重复的
    private LinkedList<String> msgIdQueue;
    /**
     * Receives each accepted conference message and is asked to schedule heartbeat or keep-alive
     * work after gate failures and kicks.
     */
    private TcpEventHandler conferenceDispatcher;

    // tcp断开时是否需要重连为
    private boolean reconnectWhenDisconnect = false;

    private TcpManager() {
        // The library is initialised before the client is constructed, and the client registers
        // this object for the events handled in handle.
        PomeloClient.libInit(LogConfig.level, null, null);
        pomeloClient = new PomeloClient();
        pomeloClient.init(false, false, null, 3);
        eventHandlerId = pomeloClient.addEventHandler(this);
        msgIdQueue = new LinkedList<String>();
        conferenceDispatcher = new TcpEventHandler();
    }

    public static TcpManager getInstance() {
        if (instance == null) {
            instance = new TcpManager();
        }
        return instance;
    }

    /**
     * Returns the shared instance so calls can be chained after getInstance.
     */
    public TcpManager addEventHandler(FYRtcEventHandler eventHandler) {
        conferenceDispatcher.setEventHandler(eventHandler);
        return instance;
    }

    /**
     * Unregisters the handler, destroys the client and cleans up the library; the finally block
     * drops both references even when a step throws.
     */
    public void destroyClient() {
        try {
            if (pomeloClient != null) {
                pomeloClient.rmEventHandler(eventHandlerId);
                int ret = pomeloClient.destroy();
                Logger.logDebug("[tcp] doDestroyIpSet res=" + ret);
            }
            PomeloClient.libCleanup();
        } catch (Exception e) {
            Logger.reportError("[tcp] TcpManager, doDestroyIpSet error:" + e.getMessage());
        } finally {
            pomeloClient = null;
            instance = null;
        }
    }

    /**
     * Credentials copied by the last startRecvTcpMsg that passed its checks, or null before one
     * has.
     */
    String getTcpUserId() {
        return tcpUserId;
    }

    String getTcpPwd() {
        return tcpPwd;
    }

    /**
     * Returns without connecting if callAddress, tcpUserId or tcpPwd is empty. A cached, valid
     * gate address skips the gate lookup.
     */
    public void startRecvTcpMsg() {
        Logger.reportInfo("[tcp] TcpManager, startRecvTcpMsg()");
        if (TextUtils.isEmpty(SdkConfig.callAddress)) {
            Logger.reportWarn("[tcp] TcpManager, startRecvTcpMsg(), address is empty.");
            return;
        }
        if (TextUtils.isEmpty(SdkConfig.tcpUserId)) {
            Logger.reportWarn("[tcp] TcpManager, startRecvTcpMsg(), mTcpUserId is empty.");
            return;
        }
        if (TextUtils.isEmpty(SdkConfig.tcpPwd)) {
            Logger.reportWarn("[tcp] TcpManager, startRecvTcpMsg(), mTcpPwd is empty.");
            return;
        }
        // Values are copied only after all three checks pass, so a rejected call keeps the earlier
        // credentials.
        this.tcpAddress = SdkConfig.callAddress;
        this.tcpUserId = SdkConfig.tcpUserId;
        this.tcpPwd = SdkConfig.tcpPwd;

        if(!isGateRouteValid()) {
            GateRoute.getInstance().fetchAddress(tcpAddress, this);
        } else {
            ConnectorRoute.getInstance().login(pomeloClient, this);
        }

        // The dedup history of the previous session is dropped.
        if(msgIdQueue != null && !msgIdQueue.isEmpty()) {
            msgIdQueue.clear();
        }
    }

    /**
     * Caches the connector endpoint for later reconnects; the resulting connected event (case 1 in
     * handle) triggers the login.
     */
    @Override
    public void onAddress(String address, int port) {
        Logger.reportInfo("[tcp] TcpManager, GateRouteSuccess, get address=" + address + ":" + port);
        this.gateAddress = address;
        this.gatePort = port;
        pomeloClient.connect(gateAddress, gatePort);
    }

    @Override
    public void onFailed() {
        // The retry itself is left to the dispatcher's scheduled heartbeat.
        Logger.logDebug("[tcp] TcpManager, GateRouteFailure, reconnect gate later");
        conferenceDispatcher.scheduleHeartbeat();
    }

    /**
     * Clears the cached endpoint first so that a later startRecvTcpMsg also goes through the gate
     * instead of reusing the failed address.
     */
    void fetchConnectorAddress() {
        Logger.logDebug("[tcp] fetchConnectorAddress, cleanTcpAddress and fetch Connector from Gate");
        resetGateAddress();
        GateRoute.getInstance().fetchAddress(tcpAddress, this);
    }

    /**
     * Sets the flag before disconnecting so the disconnected event reconnects to the same cached
     * gateAddress and gatePort.
     */
    @Override
    public void onRetry() {
        Logger.reportInfo("[tcp] TcpManager, onConnectorRouteNeedReconnect");
        this.reconnectWhenDisconnect = true;
        pomeloClient.disconnect();
    }

    private void resetGateAddress() {
        this.gateAddress = null;
        this.gatePort = 0;
    }

    @Override
    public void handle(int event, String msg, String fromWho) {
        // Only used in log text.
        String evStr = PomeloClient.evToStr(event);
        switch (event) {
            case 3: // connect failed
                Logger.reportError("[tcp] TcpManager, ConnectFailed, goto GateRoute.");
                pomeloClient.disconnect();
                // The endpoint that failed is discarded and a new one is requested from the gate.
                fetchConnectorAddress();
                break;
            case 4: // disconnected
                Logger.reportInfo("[tcp] TcpManager, tcp Disconnect");
                if (this.reconnectWhenDisconnect) {
                    Logger.reportInfo("[tcp] TcpManager, ReconnectWhenDisconnect=true, reconnect");
                    // The flag is cleared first, so each onRetry causes at most one reconnect.
                    this.reconnectWhenDisconnect = false;
                    pomeloClient.connect(gateAddress, gatePort);
                }
                break;
            case 5: // kicked by server
                Logger.reportWarn("[tcp] TcpManager, Kicked By Connector, goto GateRoute.");
                // Unlike a failed connect, the cached endpoint is kept here.
                conferenceDispatcher.scheduleKeepAlive();
                break;
            case 1: // connected
                Logger.reportInfo("[tcp] TcpManager, tcp Connected");
                ConnectorRoute.getInstance().login(pomeloClient, this);
                break;
            case 0: // push message
                // For push events msg holds the route and fromWho holds the JSON body.
                if ("onConference".equals(msg)) {
                    handleConferenceMsg(fromWho);
                } else {
                    Logger.reportWarn("[tcp] TcpManager, tcp ev=" + evStr + "(" + event + "), route is not onConference, route=" + msg);
                }
                break;
            case 2:
            case 6:
            case 7:
                Logger.reportWarn("[tcp] TcpManager, tcp ev=" + evStr + "(" + event + "), msg=" + fromWho + ", route=" + msg);
                break;
            default:
                break;
        }
    }

    /**
     * Only logs the server's reply; an ack that fails is not resent.
     */
    private PomeloClient.RequestCallback ackCallback = new PomeloClient.RequestCallback() {
        @Override
        public void handle(int rc, String resp) {
            Logger.logInfo("[tcp] AckCallback, " + PomeloClient.rcToStr(rc) + "(" + rc + "), resp=" + resp);
        }
    };

    private void sendAckRequest(String msgId) {
        try {
            Logger.logInfo("[tcp] TcpManager, sendAckRequest msgId=" + msgId);
            JSONObject msg = new JSONObject();
            msg.put("msgId", msgId);
            msg.put("from", tcpUserId);
            msg.put("time", NetUtil.getServerTime());
            // Failures here are logged and swallowed, so handleConferenceMsg goes on whether or
            // not the ack could be sent.
            pomeloClient.request("channel.channelHandler.ack", msg.toString(), 10, ackCallback);
        } catch (Exception e) {
            Logger.reportError("[tcp] TcpManager, sendAckRequest error:" + e.getMessage());
        }
    }

    /**
     * 处理onConference推送消息：回复ack，去重，校验channelId后分发
     */
    private void handleConferenceMsg(String fromWho) {
        Logger.reportInfo("[tcp] TcpManager, handleConferenceMsg: " + fromWho);
        try {
            // A body that is not JSON, or lacks msgId or conferenceId, throws and is only logged;
            // without a msgId no ack is sent.
            JSONObject json = new JSONObject(fromWho);
            String msgId = json.getString("msgId");
            // The ack is sent before every other check, so empty-channel, duplicate and
            // wrong-channel messages are all acknowledged.
            sendAckRequest(msgId);
            if (TextUtils.isEmpty(SdkConfig.channelId)) {
                Logger.reportWarn("[tcp] handleConferenceMsg, channelId is empty, return.");
                return;
            }
            if (msgIdQueue.contains(msgId)) {
                Logger.reportWarn("[tcp] handleConferenceMsg, MsgIdCache contains " + msgId + ", ignore.");
                return;
            }
            // The msgId is recorded before the channel check, so a repeat of a message for another
            // channel is dropped as a duplicate.
            msgIdQueue.add(msgId);
            trimMsgIdQueue();

            String channelId = json.getString("conferenceId");
            if (!channelId.equals(SdkConfig.channelId)) {
                Logger.reportWarn("[tcp] TcpManager, ChannelId not match, Cur=[" + SdkConfig.channelId + "], Recv=[" + channelId + "]");
                return;
            }
            conferenceDispatcher.dispatchEvent(json);
        } catch (Exception e) {
            Logger.reportError("[tcp] TcpManager, handleConferenceMsg error: " + e.getMessage());
        }
    }

    private boolean isGateRouteValid() {
        // Accepts ports from 1 to 65534; a null or empty address, or port 0 after
        // resetGateAddress, forces a gate lookup.
        return !TextUtils.isEmpty(gateAddress) && gatePort > 0 && gatePort < 65535;
    }

    private void trimMsgIdQueue() {
        // Oldest ids sit at the head. Example: adding the 201st id gives size 201 > 200, the 100
        // oldest are popped, and 101 remain.
        if (msgIdQueue.size() > 200) {
            int removeCount = 100;
            Logger.logInfo("checkMsgQueueState, MsgIdQueue full, remove count: " + removeCount);
            for (int index = 0; index < removeCount; index++) {
                msgIdQueue.pop();
            }
        }
    }
}
