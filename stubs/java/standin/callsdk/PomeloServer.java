package standin.callsdk;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the calling SDK's Pomelo gate and connector on one loopback TCP port, speaking the
 * line protocol of the PomeloClient stand-in. The gate names itself as the connector; the
 * connector takes the login; push() sends an "onConference" event to every logged-in client.
 */
public final class PomeloServer {
    private final ServerSocket server;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final List<String> routes = new CopyOnWriteArrayList<>();

    PomeloServer() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "pomelo-standin");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Routes requested so far, in order. */
    public List<String> routes() {
        return routes;
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "pomelo-standin-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                JSONObject msg = new JSONObject(line);
                String route = msg.optString("route");
                routes.add(route);
                JSONObject body = new JSONObject();
                if ("gate.gateHandler.queryEntry".equals(route)) {
                    body.put("code", 200).put("host", "127.0.0.1").put("port", port());
                } else if ("connector.entryHandler.enter".equals(route)) {
                    clients.add(s);
                    body.put("code", 200);
                } else {
                    body.put("code", 200);
                }
                send(s, new JSONObject().put("id", msg.getInt("id")).put("rc", 0).put("body", body.toString()));
            }
        } catch (Exception e) {
            // the client went away
        }
        clients.remove(s);
    }

    private static synchronized void send(Socket s, JSONObject msg) throws IOException {
        OutputStream out = s.getOutputStream();
        out.write((msg.toString() + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Pushes an "onConference" event body to every logged-in client. */
    public void push(JSONObject event) throws Exception {
        for (Socket s : clients) {
            send(s, new JSONObject().put("route", "onConference").put("body", event.toString()));
        }
    }
}
