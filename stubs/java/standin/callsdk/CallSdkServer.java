package standin.callsdk;

import com.beltanex.core.FYSipCall;
import com.beltanex.core.FYSipCallParams;
import com.beltanex.core.FYSipCoreFactoryImpl;
import com.beltanex.core.FYSipProxyConfig;
import com.beltanex.core.SipFarEnd;
import com.beltanex.core.StandInSipCore;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the calling SDK's server (com.beltanex.sdk tasks): fetchConfig and the /v1/* tasks
 * over HTTP on 127.0.0.1, a UDP probe echo as the media server, the SIP side as the far end of the
 * stand-in core (registrar, PUBLISH answers naming this machine, the called party), and a Pomelo
 * gate/connector (PomeloServer). The SDK reaches it through SdkConfig.configAddress = url().
 * It keeps the times each call it placed connected and ended, by the app's call id (callTimes),
 * which the backend stand-in in the same process reads.
 */
public final class CallSdkServer implements SipFarEnd {

    private static CallSdkServer sInstance;

    private final HttpServer http;
    private final DatagramSocket probe;
    private final PomeloServer pomelo;
    private final AtomicLong ids = new AtomicLong(5000);
    /** Every task request served: path and form fields, in order. */
    private final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    /** Incoming calls waiting for their callee to register: VOS user -> caller. */
    private final Map<String, String> pendingIncoming = new ConcurrentHashMap<>();
    /** Callees that refuse an INVITE, with the reason the call ends with. */
    private final Map<String, String> refusing = new ConcurrentHashMap<>();
    private final Map<String, Boolean> registered = new ConcurrentHashMap<>();
    private final List<String> invites = new CopyOnWriteArrayList<>();
    private volatile long ringMillis = 300;
    /** The media servers the media-ip-filter PUBLISH names (this machine's probe echo listens on 127.0.0.1). */
    private volatile List<String> mediaServers = List.of("127.0.0.1");
    /** The access points' callee prefixes, by media server, that fetchConfig hands out. */
    private final Map<String, String> accessPoints = new ConcurrentHashMap<>();
    /** The app's call id (a dial task's extraData: {"appCallId": id}, or the id) by the call id it answered. */
    private final Map<String, String> appCallIds = new ConcurrentHashMap<>();
    /** When each call connected and ended (ms, 0 until then), by the app's call id. */
    private final Map<String, long[]> callTimes = new ConcurrentHashMap<>();

    private CallSdkServer() throws IOException {
        probe = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread echo = new Thread(this::echoProbes, "callsdk-probe");
        echo.setDaemon(true);
        echo.start();
        pomelo = new PomeloServer();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "callsdk-standin");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        FYSipCoreFactoryImpl.setFarEnd(this);
    }

    public static synchronized CallSdkServer start() {
        if (sInstance == null) {
            try {
                sInstance = new CallSdkServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return sInstance;
    }

    /** The config address, e.g. http://127.0.0.1:40123 */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public List<Map<String, String>> requests() {
        return requests;
    }

    public List<String> invites() {
        return invites;
    }

    public PomeloServer pomelo() {
        return pomelo;
    }

    /** When the call placed with this app call id connected and ended (0 until then), or null. */
    public long[] callTimes(String appCallId) {
        return appCallId == null ? null : callTimes.get(appCallId);
    }

    /** The next INVITE to this callee ends with the reason instead of being answered. */
    public void refuse(String callee, String reason) {
        refusing.put(callee, reason);
    }

    public void setRingMillis(long millis) {
        ringMillis = millis;
    }

    /** The media servers offered to the engine's probe, in order. */
    public void setMediaServers(String... ips) {
        mediaServers = List.of(ips);
    }

    /** Calls through this media server dial the callee behind the prefix; a null prefix drops it. */
    public void setAccessPoint(String mediaServer, String calleePrefix) {
        if (calleePrefix == null) {
            accessPoints.remove(mediaServer);
        } else {
            accessPoints.put(mediaServer, calleePrefix);
        }
    }

    private JSONArray accessPointConfig() throws Exception {
        JSONArray config = new JSONArray();
        for (Map.Entry<String, String> ap : accessPoints.entrySet()) {
            config.put(new JSONObject().put("calleePrefix", ap.getValue()).put("accessPointIps", new JSONArray().put(ap.getKey())));
        }
        return config;
    }

    private void echoProbes() {
        byte[] buf = new byte[64];
        while (!probe.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                probe.receive(p);
                // The reply carries the probed address back in bytes 4-7, as the probe sent it.
                probe.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    private static Map<String, String> form(String raw) throws IOException {
        Map<String, String> map = new ConcurrentHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            map.put(k, v);
        }
        return map;
    }

    private void serve(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            body.write(buf, 0, n);
        }
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = form(new String(body.toByteArray(), StandardCharsets.UTF_8));
        params.put("path", path);
        requests.add(params);
        JSONObject reply = new JSONObject();
        try {
            JSONObject result = handle(path, params);
            if (result == null) {
                reply.put("resultCode", 404).put("resultMsg", "no task " + path).put("result", "");
            } else {
                reply.put("resultCode", 0).put("resultMsg", "success").put("result", result.toString());
            }
        } catch (Exception e) {
            try {
                reply.put("resultCode", 500).put("resultMsg", String.valueOf(e)).put("result", "");
            } catch (Exception ignored) {
            }
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private String vosUser(String appUser) {
        return "vos" + (appUser == null ? "" : appUser);
    }

    private JSONObject handle(String path, Map<String, String> p) throws Exception {
        String id = String.valueOf(ids.incrementAndGet());
        if (p.containsKey("extraData")) {
            String data = p.get("extraData");
            appCallIds.put(id, data.startsWith("{") ? new JSONObject(data).optString("appCallId", data) : data);
        }
        switch (path) {
            case "/v1/fetchConfig":
                return new JSONObject()
                        .put("apiAddress", "127.0.0.1:" + http.getAddress().getPort())
                        .put("tcpAddress", "127.0.0.1:" + pomelo.port())
                        .put("udpProbeTimeout", 1000)
                        .put("dtmfType", "rfc2833")
                        .put("sipAddress", "127.0.0.1:" + probe.getLocalPort())
                        .put("httpTimeout", 10000)
                        .put("sipPublishTimeout", 1000)
                        .put("ispId", "0")
                        .put("enableSinglePort", "N")
                        .put("ptime", 20)
                        .put("upBandWidth", 30)
                        .put("annexb", "N")
                        .put("serverTime", System.currentTimeMillis())
                        .put("accessPointConfig", accessPointConfig());
            case "/v1/dialPeer":
                return new JSONObject().put("callerVosUserId", vosUser(p.get("callerUserId")))
                        .put("callerVosUserPwd", id).put("callId", id).put("callee", vosUser(p.get("calleeUserId")));
            case "/v1/dialPstn":
                return new JSONObject().put("callerVosUserId", vosUser(p.get("callerUserId")))
                        .put("callerVosUserPwd", id).put("callId", id).put("callee", p.get("calleePhoneNumber"));
            case "/v1/calleePrepare":
                return new JSONObject().put("vosUserId", vosUser(p.get("calleeUserId"))).put("vosUserPwd", id)
                        .put("sipOnlineTime", 30000).put("tcpUserId", p.get("calleeUserId")).put("tcpPwd", id);
            case "/v1/channel/join":
                return new JSONObject().put("callerVosUserId", vosUser(p.get("callerUserId")))
                        .put("callerVosUserPwd", id).put("callId", id).put("callee", p.get("channelId"))
                        .put("tcpUserId", p.get("callerUserId")).put("tcpPwd", id);
            case "/v1/channel/monitor":
                return new JSONObject().put("tcpUserId", p.get("userId")).put("tcpPwd", id);
            case "/v1/channel/mute":
            case "/v1/channel/hangup":
                return new JSONObject();
            case "/v1/dialBack":
                return new JSONObject().put("dialBackId", id).put("aLegCallId", id + "a").put("bLegCallId", id + "b");
            default:
                return null;
        }
    }

    /**
     * A caller dials this app user: the call waits until the user's SIP account registers (after
     * calleePrepare), then the INVITE goes out.
     */
    public void callIn(String calleeUserId, String caller) {
        pendingIncoming.put(vosUser(calleeUserId), caller);
    }

    @Override
    public String register(StandInSipCore core, FYSipProxyConfig config, boolean enable) {
        String user = config.getIdentity();
        if (enable) {
            registered.put(user, true);
            String caller = pendingIncoming.remove(user);
            if (caller != null) {
                FYSipCallParams params = core.createDefaultCallParameters();
                core.receiveInvite("\"" + caller + "\" <sip:" + caller + "@" + config.getDomain() + ">", params);
            }
        } else {
            registered.remove(user);
        }
        return null;
    }

    public boolean isRegistered(String appUser) {
        return registered.containsKey(vosUser(appUser));
    }

    @Override
    public String publish(String to, String eventName, String body) {
        return "media-ip-filter".equals(eventName) ? "ip=" + String.join(",", mediaServers) : "";
    }

    @Override
    public String invite(FYSipCall call, FYSipCallParams params) {
        String callee = call.getRemoteAddress().getUserName();
        invites.add(callee);
        return refusing.remove(callee);
    }

    @Override
    public long ringMillis() {
        return ringMillis;
    }

    @Override
    public void callState(FYSipCall call, FYSipCall.State state) {
        String appCallId = appCallIds.get(call.getCallId());
        if (appCallId != null && (state == FYSipCall.State.Connected || state == FYSipCall.State.CallEnd)) {
            long[] times = callTimes.computeIfAbsent(appCallId, k -> new long[2]);
            int at = state == FYSipCall.State.Connected ? 0 : 1;
            times[at] = times[at] == 0 ? System.currentTimeMillis() : times[at];
        }
    }
}
