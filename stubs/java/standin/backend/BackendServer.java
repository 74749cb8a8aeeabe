package standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's backend (cfg/ApiUrls): a small HTTP server on 127.0.0.1 that takes the
 * app's form POSTs and GETs and answers {resultCode, resultMsg, result} from an in-memory store.
 * Each feature group registers its routes from its own handler file (see Routes).
 */
public final class BackendServer {

    /** A route's work: reads the request, answers a reply. */
    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    private static BackendServer sInstance;

    private final HttpServer server;
    private final Store store = new Store();
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();

    private BackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-standin");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** Starts the server once per process, with every feature group's routes, and returns it. */
    public static synchronized BackendServer start() {
        if (sInstance == null) {
            try {
                sInstance = new BackendServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            Routes.registerAll(sInstance);
        }
        return sInstance;
    }

    /** The base URL the app's app_domain setting points at, e.g. http://127.0.0.1:40123 */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public Store store() {
        return store;
    }

    /** A path ending in "/" also takes the paths under it that no route names exactly. */
    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Request request = Request.read(exchange);
        Handler handler = routes.get(request.path());
        if (handler == null) {
            // a route ending in "/" serves the files under it (/record/file/<id>.mp3)
            handler = routes.get(request.path().substring(0, request.path().lastIndexOf('/') + 1));
        }
        Reply reply;
        if (handler == null) {
            reply = Reply.notFound(request.path());
        } else {
            try {
                reply = handler.handle(request);
            } catch (Exception e) {
                reply = Reply.fail("500", String.valueOf(e));
            }
        }
        store.log(request, reply);
        byte[] body = reply.bytes();
        exchange.getResponseHeaders().set("Content-Type", reply.contentType());
        exchange.sendResponseHeaders(reply.status(), body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
