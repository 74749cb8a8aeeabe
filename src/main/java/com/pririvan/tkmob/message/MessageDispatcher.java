/*
 * Matches incoming JSON responses to the requests waiting for them. Callers queue requests with
 * enqueue, and dispatch posts each raw string to the main looper. handleMessage then parses the
 * string, reports problems to the ErrorListener and hands the response to the first queued request
 * with the same msgId, removing it. cancelAll empties the queue and cancels each request.
 */
package com.pririvan.tkmob.message;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pririvan.tkmob.core.util.Logger;
import com.pririvan.tkmob.core.util.Preconditions;
import com.pririvan.tkmob.core.util.TkMobUtils;
import com.pririvan.tkmob.vo.ResponseVO;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class MessageDispatcher extends Handler {
    private static final int WHAT_RESPONSE = 1;

    /**
     * FIFO queue of requests still awaiting a reply; matched requests leave it, and unmatched ones
     * stay until cancelAll.
     */
    private Queue<RequestMessage> pendingRequests;

    private final ErrorListener errorListener;

    public MessageDispatcher(ErrorListener listener) {
        super(Looper.getMainLooper());
        pendingRequests = new LinkedList<>();
        this.errorListener = listener;
    }

    private void notifyError(int code, String msg) {
        if (errorListener != null) {
            errorListener.onError(code, msg);
        }
    }

    public void dispatch(String json) {
        Logger.debug("dispatchMessage => " + json);
        // Posting through the handler moves parsing and delivery onto the main thread, whatever
        // thread calls dispatch.
        Message msg = obtainMessage();
        msg.what = WHAT_RESPONSE;
        msg.obj = json;
        msg.sendToTarget();
    }

    public void enqueue(RequestMessage message) {
        Preconditions.checkNotNull(message);
        pendingRequests.offer(message);
    }

    public void cancelAll() {
        while (pendingRequests.peek() != null) {
            RequestMessage message = pendingRequests.poll();
            message.cancel();
        }
    }

    @Override
    public synchronized void handleMessage(@NonNull Message msg) {
        if (msg.what != WHAT_RESPONSE) {
            Logger.warn("unknown mag what: " + msg.what);
            return;
        }

        ResponseVO response = TkMobUtils.jsonToObject(
                (String) msg.obj, ResponseVO.class);

        // A null parse result or an empty msgId stops here, so no request is matched.
        if (response == null) {
            notifyError(100, "ResponseVO is null");
            return;
        }

        if (TextUtils.isEmpty(response.getMsgId())) {
            notifyError(101, "MsgId is empty");
            return;
        }

        // A failed result is reported but processing goes on, so the matching request still
        // receives the response.
        if (!response.isSuccess()) {
            notifyError(response.getResultCode(), response.getResultMsg());
        }

        Logger.debug("response==>: " + response);
        Iterator<RequestMessage> iter = pendingRequests.iterator();
        while (iter.hasNext()) {
            RequestMessage message = iter.next();
            // Only the first request with an equal msgId gets the response, and the loop breaks
            // after it, so a second request with the same msgId waits for a later response.
            if (!response.getMsgId().equals(message.getMsgId())) {
                continue;
            }
            message.deliverResponse(response);
            try {
                iter.remove();
            } catch (Exception ex) {
                Logger.error("RequestQueue Remove Exception: " + ex);
            }
            break;
        }
    }
}
