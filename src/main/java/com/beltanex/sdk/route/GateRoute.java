/*
 * Asks a gate server which connector host and port to use, over a PomeloClient owned by the single
 * GateRoute instance. fetchAddress moves to the main thread and connects to a "host:port" gate
 * address. The client's connected event triggers the queryEntry request, and handleQueryResponse
 * parses the reply. A host and port go to the stored GateCallback's onAddress; any failure along
 * the way goes to onFailed. In both cases the gate connection is then closed on the main thread.
 */
package com.beltanex.sdk.route;

import com.beltanex.base.AsyncRunner;
import com.beltanex.core.PomeloClient;
import com.beltanex.sdk.Logger;
import com.beltanex.sdk.engine.NetUtil;
import com.beltanex.sdk.engine.SdkConfig;

import org.json.JSONObject;

class GateRoute implements PomeloClient.EventHandler{

    /**
     * onAddress is delivered on the main thread, while onFailed runs synchronously on whichever
     * thread reached notifyFailure.
     */
    interface GateCallback {

        void onAddress(String host, int port);

        void onFailed();
    }

    private static GateRoute instance;

    private PomeloClient client;
    /**
     * Replaced by each connectGate, so a late reply reports to the most recent caller.
     */
    private GateCallback callback;

    private GateRoute() {
        client = new PomeloClient();
        client.init(false, false, null, -1);
        client.addEventHandler(this);
    }

    /**
     * Reads the field once into a local so the null check and the call use the same callback;
     * onFailed runs before the disconnect is scheduled.
     */
    private void notifyFailure() {
        GateCallback callback = this.callback;
        if (callback != null) {
            callback.onFailed();
        }
        scheduleDisconnect();
    }


    static GateRoute getInstance() {
        if (instance == null) {
            instance = new GateRoute();
        }
        return instance;
    }


    private void queryEntry() {
        boolean requestError = false;
        try {
            JSONObject param = new JSONObject();
            param.put("userId", TcpManager.getInstance().getTcpPwd());
            param.put("appId", SdkConfig.serverHost);
            // The reply comes back through handleQueryResponse. A non-zero return means the
            // request was not issued, and the finally block treats it as a failure, the same as a
            // thrown exception.
            int r = client.request("gate.gateHandler.queryEntry", param.toString(), 10,
                    new PomeloClient.RequestCallback() {
                        @Override
                        public void handle(int rc, String resp) {
                            handleQueryResponse(rc, resp);
                        }
                    });
            if (r != 0) {
                requestError = true;
            }
        } catch (Exception e) {
            Logger.reportErrorWithThrowable("[tcp] GateRoute, send request error", e);
            requestError = true;
        } finally {
            if (requestError) {
                notifyFailure();
            }
        }
    }

    @Override
    public void handle(int ev, String data, String err) {
        Logger.logInfo("[tcp] GateRoute handler, ev=" + PomeloClient.evToStr(ev));
        // Other events are only logged; they neither query nor notify the callback.
        switch (ev) {
            case 1: // connected
                queryEntry();
                break;
            case 3: // connect failed
                notifyFailure();
                break;
            case 5: // kicked by server
                Logger.reportError("[tcp] TcpManager, Kicked By Gate, reconnect GateServer later.");
                notifyFailure();
                break;
        }
    }

    private void connectGate(String address, GateCallback callback) {
        this.callback = callback;
        boolean connectIssued = false;
        try {
            // The address must be "host:port". With "gate:80", host is "gate" and port is 80. A
            // missing colon makes addressArrStr[1] throw, and a non-numeric port makes parseInt
            // throw; both end as failures.
            String[] addressArrStr = address.split(":");
            String host = addressArrStr[0];
            int port = Integer.parseInt(addressArrStr[1]);

            // Only a zero result counts as issued; the connection's own outcome arrives later in
            // handle.
            int r = client.connect(host, port);
            Logger.logDebug("[tcp] GateRoute, fetchAddress, connect res=" + r);
            if (r == 0) {
                connectIssued = true;
            } else {
                connectIssued = false;
            }
        } catch (Exception e) {
            Logger.reportError("[tcp] GateRoute, fetchAddress error:" + e.getMessage());
            connectIssued = false;
        } finally {
            if (!connectIssued) {
                notifyFailure();
            }
        }
    }

    /**
     * connectGate runs only on the main thread. When called from another thread, this method
     * returns before the connect is even attempted.
     */
    void fetchAddress(final String address, final GateCallback callback) {
        Logger.reportInfo("[tcp] GateRoute, fetchAddress(), address=" + address);
        if (NetUtil.isMainThread()) {
            connectGate(address, callback);
        } else {
            AsyncRunner.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    connectGate(address, callback);
                }
            });
        }
    }


    private void handleQueryResponse(int rc, String resp) {
        Logger.logInfo("[tcp] GateRoute, handleResponse "
                + PomeloClient.rcToStr(rc) + ", resp=" + resp);
        if (rc == 0) { // success
            try {
                JSONObject result = new JSONObject(resp);
                int resultCode = result.getInt("resultCode");
                // Success needs resultCode 0 plus a result object with a string host and an
                // integer port. Any missing field throws into the catch and becomes a failure.
                if (resultCode == 0) {
                    JSONObject data = result.getJSONObject("result");
                    String host = data.getString("host");
                    int port = data.getInt("port");

                    onAddressResolved(host, port);
                } else {
                    Logger.reportError("[tcp] GateRoute, handleResponse failed:" + result.getString("resultMsg"));
                    notifyFailure();
                }
            } catch (Exception e) {
                Logger.reportError("[tcp] GateRoute, handleResponse error:" + e.getMessage());
                notifyFailure();
            }
        } else {
            notifyFailure();
        }
    }

    private void disconnectGate() {
        try {
            if (client != null) {
                int state = client.state();
                String stateStr = PomeloClient.stateToStr(state);

                // only a connecting or connected client needs disconnecting
                if (state == 2 || state == 3) {
                    Logger.logInfo("[tcp] GateRoute, disconnectGateImpl, state is " + stateStr + ", disconnect.");
                    client.disconnect();
                } else {
                    Logger.logInfo("[tcp] GateRoute, disconnectGateImpl, state is " + stateStr + ", ignore.");
                }
            } else {
                Logger.logWarn("[tcp] GateRoute, disconnectGateImpl, GateClient is null, ignore");
            }
        } catch (Exception exception) {
            Logger.reportError("[tcp] GateRoute, cleanup error:" + exception.getMessage());
        }
    }


    /**
     * The posted runnable reads the callback field when it runs, so the address goes to whichever
     * callback is stored by then.
     */
    private void onAddressResolved(final String address, final int port) {
        if (callback != null) {
            if (NetUtil.isMainThread()) {
                callback.onAddress(address, port);
            } else {
                AsyncRunner.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onAddress(address, port);
                    }
                });
            }

        }

        scheduleDisconnect();
    }

    /**
     * Disconnects directly on the main thread and otherwise posts the call there, so
     * disconnectGate only ever runs on the main thread.
     */
    private void scheduleDisconnect() {
        if (NetUtil.isMainThread()) {
            disconnectGate();
        } else {
            AsyncRunner.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    disconnectGate();
                }
            });
        }
    }
}
