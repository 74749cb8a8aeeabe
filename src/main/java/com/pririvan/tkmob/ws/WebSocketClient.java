/*
 * Wraps an OkHttp WebSocket and tracks its state as DISCONNECTED, CONNECTING or CONNECTED. connect
 * opens a connection only from the disconnected state. The listener stores the socket and starts
 * the Pinger on open, and stops the Pinger on closing, close or failure. It forwards each event to
 * the WebSocketCallback through TkMobUtils.runOnUiThread. send writes text only while connected,
 * and disconnect cancels pending calls and closes an open socket normally.
 */
package com.pririvan.tkmob.ws;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.jetbrains.annotations.NotNull;

import com.pririvan.tkmob.core.util.Logger;
import com.pririvan.tkmob.core.util.TkMobUtils;

public class WebSocketClient {
    /**
     * OkHttp sends protocol ping frames at this interval, separately from the 60 s ping messages
     * that Pinger sends.
     */
    private static final int PING_INTERVAL_SECONDS = 50;

    /**
     * The field is volatile because listener callbacks run on OkHttp's threads while connect, send
     * and disconnect may run on other threads.
     */
    private volatile int state = WebSocketState.DISCONNECTED;

    private WebSocket webSocket;
    private OkHttpClient httpClient;
    private WebSocketCallback callback;
    private Pinger pinger;

    private WebSocketListener listener = new WebSocketListener() {
        private void dispatchText(String text) {
            WebSocketClient.this.callback.onTextMessage(text);
        }

        private void dispatchClosed(int code, String reason) {
            WebSocketClient.this.callback.onClosed(code, reason);
        }

        private void dispatchFailure(Throwable e, Response response) {
            WebSocketClient.this.callback.onFailure(e, response);
        }

        private void dispatchBinary(ByteString bytes) {
            WebSocketClient.this.callback.onBinaryMessage(bytes);
        }

        private void dispatchOpen() {
            WebSocketClient.this.callback.onOpen();
        }

        @Override
        public void onOpen(@NotNull WebSocket webSocket, Response response) {
            Logger.debug("wss, onOpen: "
                    + response
                    + " duration："
                    + (response.receivedResponseAtMillis() - response.sentRequestAtMillis()));
            // The socket is stored here on open, so send has nothing to write to before the first
            // handshake succeeds.
            WebSocketClient.this.webSocket = webSocket;
            setState(WebSocketState.CONNECTED);
            pinger.start();
            if (WebSocketClient.this.callback != null) {
                TkMobUtils.runOnUiThread(() -> dispatchOpen());
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            if (WebSocketClient.this.callback != null) {
                TkMobUtils.runOnUiThread(() -> dispatchText(text));
            }
        }

        @Override
        public void onMessage(@NotNull WebSocket webSocket, ByteString bytes) {
            if (WebSocketClient.this.callback != null) {
                TkMobUtils.runOnUiThread(() -> dispatchBinary(bytes));
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            Logger.debug("wss, onClosing, code: " + code + ", reason: " + reason);
            // Pinging stops as soon as the closing handshake starts; the state stays CONNECTED
            // until onClosed or onFailure.
            pinger.stop();
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            Logger.debug("wss, onClosed, code: " + code + ", reason: " + reason);
            setState(WebSocketState.DISCONNECTED);
            pinger.stop();
            if (WebSocketClient.this.callback != null) {
                TkMobUtils.runOnUiThread(() -> dispatchClosed(code, reason));
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            Logger.warn("wss, onFailure, Throwable: " + t.getMessage());
            // A failed handshake also lands here, moving CONNECTING back to DISCONNECTED so that a
            // later connect can retry.
            setState(WebSocketState.DISCONNECTED);
            pinger.stop();
            if (WebSocketClient.this.callback != null) {
                TkMobUtils.runOnUiThread(() -> dispatchFailure(t, response));
            }
        }
    };

    public WebSocketClient(WebSocketCallback callback) {
        this.callback = callback;
        pinger = new Pinger(this);
    }

    private void openConnection(String url, Headers headers) {
        // The OkHttpClient is built once and reused by every later connection.
        if (httpClient == null) {
            this.httpClient = new OkHttpClient.Builder()
                    .pingInterval(PING_INTERVAL_SECONDS, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build();
        }

        // Close previous connection
        disconnect();
        // disconnect left the state DISCONNECTED, so CONNECTING is restored before the request
        // starts. When called from connect, the state was already CONNECTING, so disconnect only
        // cancelled the dispatcher's calls and returned early.
        setState(WebSocketState.CONNECTING);

        Request request = new Request.Builder()
                .url(url)
                .headers(headers)
                .build();
        this.httpClient.newWebSocket(request, listener);
    }

    private void setState(int state) {
        this.state = state;
    }

    public boolean send(String text) {
        boolean result = false;
        // The state check is needed because the socket field keeps the last socket after it
        // closes.
        if (this.webSocket != null
                && this.state == WebSocketState.CONNECTED) {
            result = this.webSocket.send(text);
        }
        Logger.debug("sendRequest "
                + ((result) ? "success" : "error")
                + " text: " + text);
        return result;
    }

    public void disconnect() {
        Logger.debug("wss, invoke disconnect()");
        int previousState = this.state;
        // The state becomes DISCONNECTED first, so send refuses writes at once, even when no
        // socket was open.
        setState(WebSocketState.DISCONNECTED);
        if (this.httpClient != null) {
            // Cancels every call queued or running on the shared client, including a handshake
            // still in progress.
            this.httpClient.dispatcher().cancelAll();
        }
        // Only a connection that was fully open gets a close frame; from CONNECTING or
        // DISCONNECTED nothing more is done.
        if (previousState != WebSocketState.CONNECTED) {
            Logger.debug("wss, already disconnect");
            return;
        }
        if (this.webSocket == null) {
            return;
        }
        // 正常关闭
        boolean result = this.webSocket.close(
                WebSocketState.CloseCode.NORMAL,
                WebSocketState.CloseReason.NORMAL
        );
        // 异常关闭
        if (!result && this.callback != null) {
            // close returns false when the socket is already closing or closed. The callback then
            // gets code 1001 directly on the calling thread, not through runOnUiThread.
            this.callback.onClosed(
                    WebSocketState.CloseCode.ABNORMAL,
                    WebSocketState.CloseReason.ABNORMAL
            );
        }
    }

    public void connect(Context context, String url, Headers headers) {
        Logger.debug("wss, invoke connect(), url: " + url);

        if (context == null) {
            Logger.warn("wss, context is null");
            return;
        }
        // Without a network the attempt is skipped and the state is forced to DISCONNECTED, so a
        // later call can retry.
        if (!TkMobUtils.isNetworkAvailable(context)) {
            setState(WebSocketState.DISCONNECTED);
            return;
        }
        // Calls while CONNECTING or CONNECTED only log; DISCONNECTED or any unexpected value
        // starts a new connection.
        switch (this.state) {
            case WebSocketState.CONNECTING:
                // 当前正在连接
                Logger.debug("wss, current state is connecting");
                break;
            case WebSocketState.CONNECTED:
                // 当前已经连接
                Logger.debug("wss, current state is connected");
                break;
            case WebSocketState.DISCONNECTED:
                // 未连接
            default:
                setState(WebSocketState.CONNECTING);
                openConnection(url, headers);
                break;
        }
    }

    public boolean isConnected() {
        return this.state == WebSocketState.CONNECTED;
    }
}
