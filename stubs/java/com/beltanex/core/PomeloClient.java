/*
 * Stand-in for the Pomelo JNI client (com.beltanex.core.PomeloClient): called members only. It
 * speaks to a Pomelo gate/connector over TCP, one JSON object a line:
 * {"id":n,"route":r,"body":b} out; {"id":n,"body":b} for a reply, {"route":r,"body":b} for a push.
 */
package com.beltanex.core;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PomeloClient {
    public static final int PC_EV_USER_DEFINED_PUSH = 0;
    public static final int PC_EV_CONNECTED = 1;
    public static final int PC_EV_CONNECT_ERROR = 2;
    public static final int PC_EV_CONNECT_FAILED = 3;
    public static final int PC_EV_DISCONNECT = 4;
    public static final int PC_EV_KICKED_BY_SERVER = 5;
    public static final int PC_EV_UNEXPECTED_DISCONNECT = 6;
    public static final int PC_EV_PROTO_ERROR = 7;

    public static final int PC_RC_OK = 0;
    public static final int PC_RC_ERROR = -1;
    public static final int PC_RC_TIMEOUT = -2;
    public static final int PC_RC_INVALID_STATE = -3;

    public static final int PC_ST_INITED = 1;
    public static final int PC_ST_CONNECTING = 2;
    public static final int PC_ST_CONNECTED = 3;
    public static final int PC_ST_DISCONNECTING = 4;

    public interface EventHandler {
        void handle(int ev, String arg1, String arg2);
    }

    public interface RequestCallback {
        void handle(int rc, String resp);
    }

    private static final String[] EVENTS = {"PUSH", "CONNECTED", "CONNECT_ERROR", "CONNECT_FAILED",
            "DISCONNECT", "KICKED_BY_SERVER", "UNEXPECTED_DISCONNECT", "PROTO_ERROR"};

    private final Map<Integer, EventHandler> handlers = new ConcurrentHashMap<>();
    private final Map<Integer, RequestCallback> pending = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private volatile int state;
    private volatile Socket socket;

    public static void libInit(int logLevel, String caFile, String caPath) {
    }

    public static void libCleanup() {
    }

    public static String evToStr(int ev) {
        return ev >= 0 && ev < EVENTS.length ? EVENTS[ev] : "UNKNOWN";
    }

    public static String rcToStr(int rc) {
        switch (rc) {
            case PC_RC_OK: return "OK";
            case PC_RC_TIMEOUT: return "TIMEOUT";
            case PC_RC_INVALID_STATE: return "INVALID_STATE";
            default: return "ERROR";
        }
    }

    public static String stateToStr(int state) {
        switch (state) {
            case PC_ST_INITED: return "INITED";
            case PC_ST_CONNECTING: return "CONNECTING";
            case PC_ST_CONNECTED: return "CONNECTED";
            case PC_ST_DISCONNECTING: return "DISCONNECTING";
            default: return "NOT_INITED";
        }
    }

    public void init(boolean enableTls, boolean enablePoll, Object reconnectConfig, int timeoutSec) {
        state = PC_ST_INITED;
    }

    public int addEventHandler(EventHandler handler) {
        int id = ids.incrementAndGet();
        handlers.put(id, handler);
        return id;
    }

    public void rmEventHandler(int id) {
        handlers.remove(id);
    }

    public int state() {
        return state;
    }

    private void fire(int ev, String a1, String a2) {
        for (EventHandler h : handlers.values()) {
            h.handle(ev, a1, a2);
        }
    }

    public int connect(final String host, final int port) {
        if (state != PC_ST_INITED) {
            return PC_RC_INVALID_STATE;
        }
        state = PC_ST_CONNECTING;
        Thread t = new Thread(() -> {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(host, port), 5000);
            } catch (Exception e) {
                state = PC_ST_INITED;
                fire(PC_EV_CONNECT_FAILED, e.toString(), null);
                return;
            }
            socket = s;
            state = PC_ST_CONNECTED;
            fire(PC_EV_CONNECTED, null, null);
            read(s);
        }, "pomelo-client");
        t.setDaemon(true);
        t.start();
        return PC_RC_OK;
    }

    private void read(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                JSONObject msg = new JSONObject(line);
                if (msg.has("id")) {
                    RequestCallback cb = pending.remove(msg.getInt("id"));
                    if (cb != null) {
                        cb.handle(msg.optInt("rc", PC_RC_OK), msg.optString("body"));
                    }
                } else if ("kick".equals(msg.optString("route"))) {
                    fire(PC_EV_KICKED_BY_SERVER, null, null);
                } else {
                    fire(PC_EV_USER_DEFINED_PUSH, msg.optString("route"), msg.optString("body"));
                }
            }
        } catch (Exception e) {
            // the connection is gone
        }
        boolean expected = state == PC_ST_DISCONNECTING;
        state = PC_ST_INITED;
        socket = null;
        for (RequestCallback cb : pending.values()) {
            cb.handle(PC_RC_ERROR, null);
        }
        pending.clear();
        fire(expected ? PC_EV_DISCONNECT : PC_EV_UNEXPECTED_DISCONNECT, null, null);
    }

    /**
     * This stub ignores timeoutSec. A request either gets its reply or fails with PC_RC_ERROR when
     * the connection drops, and it never ends with PC_RC_TIMEOUT. A Pomelo client request, by
     * contrast, fails with PC_RC_TIMEOUT once its timeout passes without a reply.
     */
    public int request(String route, String body, int timeoutSec, RequestCallback callback) {
        Socket s = socket;
        if (s == null || state != PC_ST_CONNECTED) {
            return PC_RC_INVALID_STATE;
        }
        int id = ids.incrementAndGet();
        try {
            JSONObject msg = new JSONObject().put("id", id).put("route", route).put("body", body);
            if (callback != null) {
                pending.put(id, callback);
            }
            OutputStream out = s.getOutputStream();
            synchronized (this) {
                out.write((msg.toString() + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            return PC_RC_OK;
        } catch (Exception e) {
            pending.remove(id);
            return PC_RC_ERROR;
        }
    }

    public int disconnect() {
        Socket s = socket;
        if (s == null) {
            return PC_RC_INVALID_STATE;
        }
        state = PC_ST_DISCONNECTING;
        try {
            s.close();
        } catch (Exception ignored) {
        }
        return PC_RC_OK;
    }

    public int destroy() {
        disconnect();
        handlers.clear();
        state = 0;
        return PC_RC_OK;
    }
}
