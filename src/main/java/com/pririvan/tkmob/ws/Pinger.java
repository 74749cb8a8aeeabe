/*
 * Sends an application-level ping message over a WebSocketClient once a minute, on the main
 * looper. start queues the first ping 60 s ahead. Each handled ping sends a message and queues the
 * next one, and stop removes the pending ping, ending the cycle.
 */
package com.pririvan.tkmob.ws;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.pririvan.tkmob.core.util.Logger;
import com.pririvan.tkmob.message.RequestMessage;

class Pinger extends Handler {
    private static final int WHAT_PING = 1;
    private static final long PING_INTERVAL_MS = 60000L;

    private WebSocketClient client;

    Pinger(WebSocketClient client) {
        super(Looper.getMainLooper());
        this.client = client;
    }

    void start() {
        Logger.debug("Pinger start");
        this.sendEmptyMessageDelayed(WHAT_PING, PING_INTERVAL_MS);
    }

    void stop() {
        Logger.debug("Pinger stop");
        this.removeMessages(WHAT_PING);
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
        if (msg.what == WHAT_PING) {
            String ping = new RequestMessage.Builder()
                    .action("ping")
                    .reply(false)
                    .build().toJson();
            // The send result is ignored: when the client is not connected, send returns false and
            // the next ping is still scheduled.
            client.send(ping);
            // 继续 ping
            this.sendEmptyMessageDelayed(WHAT_PING, PING_INTERVAL_MS);
        }
    }
}
