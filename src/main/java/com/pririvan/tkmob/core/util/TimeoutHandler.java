/*
 * Main-Looper Handler that schedules a single 20-second timeout message, which start restarts and
 * cancel removes.
 */
package com.pririvan.tkmob.core.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class TimeoutHandler extends Handler {
    private static final int MSG_TIMEOUT = 1;
    private static final long TIMEOUT_MS = 20 * 1000L;

    public TimeoutHandler() {
        super(Looper.getMainLooper());
    }

    void start() {
        // Removing any pending message first keeps a single timeout pending, so a restart pushes
        // the deadline a full 20 seconds out.
        cancel();
        sendEmptyMessageDelayed(MSG_TIMEOUT, TIMEOUT_MS);
    }

    public void cancel() {
        removeMessages(MSG_TIMEOUT);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_TIMEOUT: {
                break;
            }
        }
    }
}
