/*
 * Sends the connector "enter" request for the current channel and reacts to its reply. One shared
 * instance both sends the request and receives the reply. login builds the request from SdkConfig
 * and TcpManager and stores a LoginCallback. handle logs a success, asks the stored callback to
 * retry on the main thread when the server answers -2, and logs every other outcome.
 */
package com.beltanex.sdk.route;

import android.text.TextUtils;

import com.beltanex.base.AsyncRunner;
import com.beltanex.core.PomeloClient;
import com.beltanex.sdk.Logger;
import com.beltanex.sdk.engine.NetUtil;
import com.beltanex.sdk.engine.SdkConfig;

import org.json.JSONObject;

class ConnectorRoute implements PomeloClient.RequestCallback{

    private LoginCallback callback;

    interface LoginCallback {
        void onRetry();
    }

    private static ConnectorRoute instance;

    /**
     * Created lazily on the first call; later calls return that same instance, so every caller
     * shares one stored callback.
     */
    static ConnectorRoute getInstance() {
        if (instance == null) {
            instance = new ConnectorRoute();
        }
        return instance;
    }

    void login(PomeloClient client, LoginCallback callback) {
        Logger.reportInfo("[tcp] ConnectorRoute, do login()");
        // Without a channel id no request is sent, and the previously stored callback is kept.
        if (TextUtils.isEmpty(SdkConfig.channelId)) {
            Logger.logWarn("[tcp] ConnectorRoute, channelId is empty, can not login.");
            return;
        }
        // Stored for the reply. A later login replaces it, and a retry posted to the main thread
        // uses whichever callback is stored when it runs.
        this.callback = callback;
        JSONObject param = new JSONObject();
        try {
            param.put("userId", TcpManager.getInstance().getTcpUserId());
            param.put("conferenceId", SdkConfig.channelId);
            param.put("appId", SdkConfig.serverHost);
            param.put("pwd", TcpManager.getInstance().getTcpPwd());

            String msg = param.toString();
            // The logged copy is parsed from msg, so masking pwd in it leaves the string that is
            // actually sent unchanged.
            Logger.logDebug("[tcp] ConnectorRoute, send msg:" + new JSONObject(msg).put("pwd", "***"));

            // The reply arrives in handle on this instance. An exception while building or sending
            // lands in the catch below and is only logged, without any callback.
            client.request("connector.entryHandler.enter", msg, 10, this);
        } catch (Exception e) {
            Logger.reportError("[tcp] ConnectorRoute, login error:" + e.getMessage());
        }
    }

    @Override
    public void handle(int rc, String resp) {
        if (rc == 0) {
            try {
                JSONObject object = new JSONObject(resp);
                // getInt throws when resultCode is missing or not numeric; that lands in the catch
                // and is logged like any other parse failure.
                int resultCode = object.getInt("resultCode");
                if (resultCode == 0) { // login success
                    Logger.reportInfo("[tcp] ConnectorRoute, login success");
                } else if (resultCode == -2) {
                    // Code -2 is the only reply that reaches the caller; with no stored callback
                    // it is silently dropped.
                    if (callback != null) {
                        if (NetUtil.isMainThread()) {
                            callback.onRetry();
                        } else {
                            AsyncRunner.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onRetry();
                                }
                            });
                        }
                    }
                } else {
                    Logger.reportError("[tcp] ConnectorRoute, handle resultCode error, code:"
                            + resultCode + ", resultMsg:" + object.getString("resultMsg"));
                }
            } catch (Exception e) {
                Logger.reportError("[tcp] ConnectorRoute, handle Exception:" + e.getMessage());
            }
        } else {
            // A non-zero rc skips parsing; the rc name, its number and the raw resp are logged
            // instead.
            Logger.reportError("[tcp] ConnectorRoute, handle resp error, rc:" + PomeloClient.rcToStr(rc)
                    + "(" + rc + "), resp:" + resp);
        }
    }
}
