/*
 * Drives FYRtcEngine under Robolectric against a local CallSdkServer. One FYRtcEventHandler
 * records each callback as a string in events and each error code in errors. setUp starts the
 * server, points SdkConfig.configAddress at it and recreates the engine after destroy, so each
 * test begins with a new engine. Each test acts through engine calls, then polls with waitFor,
 * which advances the main looper, until the expected event shows. It then checks the server's
 * recorded requests and invites, or the SIP core's state.
 */
package com.beltanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.beltanex.base.FYSipManager;
import com.beltanex.core.FYSipCall;
import com.beltanex.core.StandInSipCore;
import com.beltanex.sdk.engine.SdkConfig;
import com.beltanex.sdk.route.TcpManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.callsdk.CallSdkServer;

/**
 * The calling engine's jobs against the calling SDK's server stand-in: a phone call and an app
 * user call placed, connected and hung up; the media server the probe picks and its access
 * prefix; an incoming call after calleePrepare; the error a declined call ends with; a gate
 * that refuses the first connect asked again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RtcEngineCallTest {

    /**
     * Callback names in arrival order. Incoming and joined entries carry their id after a colon,
     * so a test can match one caller or channel.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Codes from onError only. The error tests compare this whole list, so each failed call must
     * report exactly one code.
     */
    private final List<Integer> errors = new ArrayList<>();
    /**
     * Calls from onIncomingCall. The incoming test waits on this list becoming non-empty rather
     * than on an event string.
     */
    private final List<FYSipCall> incoming = new ArrayList<>();
    private CallSdkServer server;
    private FYRtcEngine engine;

    /**
     * Passed to FYRtcEngine.create. Each callback only appends, so order assertions such as
     * outgoing, connect, end, release follow the order in which the engine invokes them.
     */
    private final FYRtcEventHandler handler = new FYRtcEventHandler() {
        @Override
        public void onOutgoingCall(String callId, String calleeId, FYSipCall sipFlag) {
            events.add("outgoing");
        }

        @Override
        public void onCallConnect(FYSipCall sipFlag) {
            events.add("connect");
        }

        @Override
        public void onCallEnd(FYSipCall sipFlag) {
            events.add("end");
        }

        @Override
        public void onCallRelease(FYSipCall sipFlag) {
            events.add("release");
        }

        @Override
        public void onIncomingCall(String caller, FYSipCall sipFlag) {
            events.add("incoming:" + caller);
            incoming.add(sipFlag);
        }

        @Override
        public void onJoinChannelSuccess(String userId, String channelId) {
            events.add("joined:" + userId);
        }

        @Override
        public void onUserJoined(String userId) {
            events.add("userJoined:" + userId);
        }

        @Override
        public void onDialBackSuccess() {
            events.add("dialBack");
        }

        @Override
        public void onMonitorSuccess(String callerNumber, String calleeNumber) {
            events.add("monitor");
        }

        @Override
        public void onCalleePrepareSuccess() {
            events.add("prepared");
        }

        @Override
        public void onError(FYError error) {
            errors.add(error.code);
        }
    };

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // The engine is created after this, with FYRtcEngine.PERMISSIONS already granted on the
        // Robolectric application.
        shadowOf(app).grantPermissions(FYRtcEngine.PERMISSIONS);
        server = CallSdkServer.start();
        // Set before the engine is made, so requests built from SdkConfig.configAddress, such as
        // /v1/fetchConfig, reach this test's server.
        SdkConfig.configAddress = server.url();
        // Drops any engine left by an earlier test before a new one is created with this test's
        // handler.
        FYRtcEngine.destroy();
        engine = FYRtcEngine.create(app, "appId", "clientId", handler);
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // A deadline of 15 s of wall time. The loop ends sooner as soon as the condition holds.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // idleFor runs main-looper tasks due within the next 50 ms of Robolectric time. The
            // short real sleep lets other threads advance between steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // The condition is checked once more after the loop, so a timeout fails with the events
        // and errors seen so far in its message.
        assertTrue("timed out, events " + events + ", errors " + errors, done.getAsBoolean());
    }

    /**
     * True when at least one recorded request has this path. Repeated requests make no difference.
     */
    private boolean served(String path) {
        for (Map<String, String> r : server.requests()) {
            if (path.equals(r.get("path"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void phoneCallIsPlacedConnectedAndHungUp() throws Exception {
        // The FYOptionData carries a JSON string with an appCallId. After connect, the test checks
        // the config fetch, the dialPstn request and a SIP invite to the dialled number.
        engine.dialPstn("8613800000001", "caller1", "8613900000000", new FYOptionData(600, false, "{\"appCallId\":\"42\"}"), false);
        waitFor(() -> events.contains("connect"));
        assertTrue(served("/v1/fetchConfig"));
        assertTrue(served("/v1/dialPstn"));
        assertTrue(server.invites().contains("8613800000001"));
        assertTrue(engine.isInCall());

        engine.endCall();
        waitFor(() -> events.contains("release"));
        // Exact equality: no other callback may fire between placing and releasing the call.
        assertEquals(List.of("outgoing", "connect", "end", "release"), events);
    }

    @Test
    public void appUserCallDialsTheServersCallee() throws Exception {
        engine.dialPeer("user2", "user1", new FYOptionData(600, false, "{}"));
        waitFor(() -> events.contains("connect"));
        assertTrue(served("/v1/dialPeer"));
        // The invite goes to the callee with a vos prefix: dialPeer to user2 produces the invite
        // vosuser2.
        assertTrue(server.invites().contains("vosuser2"));
        engine.endCall();
        waitFor(() -> events.contains("release"));
    }

    @Test
    public void incomingCallArrivesAfterCalleePrepareAndIsAnswered() throws Exception {
        // The server is told of the call from caller9 to user3 before calleePrepare registers
        // user3.
        server.callIn("user3", "caller9");
        engine.calleePrepare("user3");
        waitFor(() -> !incoming.isEmpty());
        assertTrue(events.contains("prepared") || events.contains("incoming:caller9"));
        assertTrue(events.contains("incoming:caller9"));

        // Answers the incoming call. Connect follows, and endCall then leads to release.
        engine.answerCall();
        waitFor(() -> events.contains("connect"));
        engine.endCall();
        waitFor(() -> events.contains("release"));
    }

    @Test
    public void channelJoinLogsInOverTcpAndReportsMembers() throws Exception {
        // The handler records onJoinChannelSuccess's first argument, and the test expects room7
        // there, the channel id passed to joinChannel.
        engine.joinChannel("room7", "user5", new FYOptionData(600, false, "{}"));
        waitFor(() -> events.contains("joined:room7"));
        assertTrue(served("/v1/channel/join"));
        // Waits until the client has logged in on the pomelo connection, so the pushed member
        // event has a session to reach.
        waitFor(() -> server.pomelo().loggedIn() > 0);
        // An add event for room7 listing user6. The engine must report it as onUserJoined and send
        // an ack on channel.channelHandler.ack.
        server.pomelo().push(new org.json.JSONObject().put("msgId", "m1").put("conferenceId", "room7")
                .put("event", "add").put("members", new org.json.JSONArray()
                        .put(new org.json.JSONObject().put("userId", "user6").put("muted", false))));
        waitFor(() -> events.contains("userJoined:user6"));
        assertTrue(server.pomelo().routes().contains("channel.channelHandler.ack"));
        engine.leaveChannel();
        waitFor(() -> events.contains("release"));
    }

    @Test
    public void gateThatCannotBeReachedIsAskedAgainAndTheConnectorLoginFollows() throws Exception {
        // The gate's port refuses the first connect; the gate then comes up there and names the
        // connector.
        ServerSocket gate = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        int port = gate.getLocalPort();
        // Closing the socket frees the port, so the client's first connect to the gate there is
        // refused.
        gate.close();
        // These SdkConfig fields are set before startRecvTcpMsg: the gate address and the login
        // user, password and channel.
        SdkConfig.callAddress = "127.0.0.1:" + port;
        SdkConfig.tcpUserId = "user5";
        SdkConfig.tcpPwd = "pwd5";
        SdkConfig.channelId = "room7";
        // Baseline count of connector logins already recorded, so the wait below requires one more
        // than this.
        long logins = server.pomelo().routes().stream().filter("connector.entryHandler.enter"::equals).count();
        TcpManager.getInstance().startRecvTcpMsg();
        // Gives the receiver time to try the closed port before the gate comes up.
        Thread.sleep(500);
        // Binds the same port again, so the gate is reachable on the client's next attempt.
        try (ServerSocket up = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            Thread answer = new Thread(() -> {
                try (Socket s = up.accept()) {
                    // Reads one line of JSON and replies with the same id and a body that names
                    // the pomelo server's host and port. The reply ends with a newline.
                    JSONObject query = new JSONObject(new BufferedReader(
                            new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine());
                    JSONObject body = new JSONObject().put("resultCode", 0).put("result",
                            new JSONObject().put("host", "127.0.0.1").put("port", server.pomelo().port()));
                    s.getOutputStream().write((new JSONObject().put("id", query.getInt("id"))
                            .put("body", body.toString()) + "\n").getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    // the wait below reports it
                }
            });
            // As a daemon, a thread still blocked in accept cannot keep the JVM alive. The waitFor
            // below fails the test instead.
            answer.setDaemon(true);
            answer.start();
            // Passes only when the client went on from the gate to the connector and logged in
            // with connector.entryHandler.enter.
            waitFor(() -> server.pomelo().routes().stream()
                    .filter("connector.entryHandler.enter"::equals).count() > logins);
        }
    }

    @Test
    public void phoneCallGoesThroughTheMediaServerAnsweringTheProbeWithItsAccessPrefix() throws Exception {
        // 127.0.0.2 is this machine too, but no probe echo listens there.
        server.setMediaServers("127.0.0.2", "127.0.0.1");
        server.setAccessPoint("127.0.0.2", "77");
        server.setAccessPoint("127.0.0.1", "88");
        try {
            engine.dialPstn("8613800000020", "caller1", "8613900000000", new FYOptionData(600, false, "{}"), false);
            waitFor(() -> events.contains("connect"));
            assertTrue(server.invites().toString(), server.invites().contains("888613800000020"));
            engine.endCall();
            waitFor(() -> events.contains("release"));
        } finally {
            // Runs even when an assertion fails, restoring a single media server and clearing both
            // prefixes.
            server.setMediaServers("127.0.0.1");
            server.setAccessPoint("127.0.0.2", null);
            server.setAccessPoint("127.0.0.1", null);
        }
    }

    @Test
    public void callControlsReachTheCore() throws Exception {
        engine.dialPstn("8613800000003", "caller1", "8613900000000", new FYOptionData(600, false, "{}"), false);
        waitFor(() -> events.contains("connect"));
        // The engine's SIP core, read back through FYSipManager.getLc and cast so its mic state
        // and sent tones can be inspected.
        StandInSipCore core = (StandInSipCore) FYSipManager.getLc();
        engine.muteLocalAudio(true);
        assertTrue(core.isMicMuted());
        engine.sendDtmf('5');
        engine.sendDtmfs("#1");
        // sendDtmf and sendDtmfs append to one record: '5' then "#1" gives 5#1.
        assertEquals("5#1", core.getSentDtmfs());
        engine.endCall();
        waitFor(() -> events.contains("release"));
    }

    @Test
    public void failedCallsReportTheirSipReasonAsErrorCodes() throws Exception {
        // Each SIP reason phrase maps to its own code. A phrase not among the known ones, here
        // Something else, gets 301000.
        String[][] cases = {{"Busy here", "301005"}, {"Not Found", "301003"}, {"Service Unavailable", "301010"},
                {"Something else", "301000"}};
        for (String[] c : cases) {
            // The engine and handler carry over between rounds, so the lists are cleared and each
            // round sees only its own error and release.
            errors.clear();
            events.clear();
            // The server refuses this number with the given reason, so the call ends without
            // connecting.
            server.refuse("8613800000004", c[0]);
            engine.dialPstn("8613800000004", "caller1", "8613900000000", new FYOptionData(600, false, "{}"), false);
            waitFor(() -> events.contains("release"));
            // The reason phrase is the failure message. The list must hold exactly the one mapped
            // code.
            assertEquals(c[0], List.of(Integer.valueOf(c[1])), errors);
        }
    }

    @Test
    public void declinedCallEndsWithTheDeclinedError() throws Exception {
        server.refuse("8613800000002", "Call declined");
        engine.dialPstn("8613800000002", "caller1", "8613900000000", new FYOptionData(600, false, "{}"), false);
        // Waits for the declined code first, then for release, which must still arrive.
        waitFor(() -> errors.contains(301001));
        waitFor(() -> events.contains("release"));
        // A declined call reports only the error, not onCallEnd.
        assertTrue(!events.contains("end"));
    }

    @Test
    public void callHungUpByTheFarEndWithNoReasonEndsNormally() throws Exception {
        engine.dialPstn("8613800000005", "caller1", "8613900000000", new FYOptionData(600, false, "{}"), false);
        waitFor(() -> events.contains("connect"));
        StandInSipCore core = (StandInSipCore) FYSipManager.getLc();
        // The far end's BYE with an empty reason must end the call like a local hang-up: end and
        // release, and no error.
        core.receiveBye(core.getCurrentCall(), "");
        waitFor(() -> events.contains("release"));
        assertEquals(List.of("outgoing", "connect", "end", "release"), events);
        assertTrue(errors.toString(), errors.isEmpty());
    }

    /**
     * Counts requests to path whose field key equals value. Unlike served(path), it returns a
     * number, so a test can demand exactly one.
     */
    private int served(String path, String key, String value) {
        int n = 0;
        for (Map<String, String> r : server.requests()) {
            if (path.equals(r.get("path")) && value.equals(r.get(key))) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void channelControlsDialBackMonitorAndStoredSessionDialReachTheServer() throws Exception {
        engine.joinChannel("room8", "user5", new FYOptionData(600, false, "{}"));
        waitFor(() -> events.contains("joined:room8"));
        engine.muteAudio("room8", "user6", true);
        engine.muteAllAudio("room8", false);
        engine.removeChannelMember("room8", "user6");
        engine.destroyChannel("room8");
        // Both mutes and both removals must reach the server: the two mute calls give two
        // /v1/channel/mute requests, and removeChannelMember and destroyChannel give two
        // /v1/channel/hangup requests.
        waitFor(() -> server.requests().stream().filter(r -> "/v1/channel/mute".equals(r.get("path"))).count() == 2
                && server.requests().stream().filter(r -> "/v1/channel/hangup".equals(r.get("path"))).count() == 2);
        engine.leaveChannel();
        waitFor(() -> events.contains("release"));

        engine.dialBack("8613800000010", "Zoe", "8613900000000", "Max", new FYOptionData(600, false, "{}"));
        waitFor(() -> events.contains("dialBack"));
        // Exactly one /v1/dialBack request whose callerPhoneNumber is dialBack's third argument,
        // 8613900000000.
        assertEquals(1, served("/v1/dialBack", "callerPhoneNumber", "8613900000000"));

        engine.startMonitor("user5", "room9");
        waitFor(() -> events.contains("monitor"));
        assertTrue(served("/v1/channel/monitor"));

        // Cleared so that the connect awaited next belongs to this dial, not to the channel or
        // earlier calls.
        events.clear();
        // Dials a SIP user directly with an account and password passed in. Only the invite to
        // vosuser11 is checked on the server.
        engine.dial("vosuser11", "call11", "vosuser5", "pwd5", true);
        waitFor(() -> events.contains("connect"));
        assertTrue(server.invites().contains("vosuser11"));
        engine.endCall();
        waitFor(() -> events.contains("release"));

        // The ring URI reads back as its string, and setting null reads back as null.
        engine.setRing(android.net.Uri.parse("content://media/internal/audio/media/7"));
        assertEquals("content://media/internal/audio/media/7", engine.getRing());
        engine.setRing(null);
        assertEquals(null, engine.getRing());
        engine.enableVibrator(false);
        assertTrue(!engine.isVibratorEnabled());
    }
}
