/*
 * Describes one outgoing request and serializes it to JSON. A Builder collects the action,
 * parameters, reply flag and optional cancel and response callbacks. build copies them into a new
 * message whose msgId is a fresh random UUID, and responses are later matched against that id.
 * cancel and deliverResponse forward to the callbacks only when they are set.
 */
package com.pririvan.tkmob.message;

import com.alibaba.fastjson.JSON;
import com.pririvan.tkmob.vo.ResponseVO;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class RequestMessage {
    /**
     * The id is set once in the private constructor, so every built message has its own id even
     * when the builder is reused.
     */
    private final String msgId;
    private String action;
    private Map<String, Object> params;
    private boolean reply;

    private Canceler canceler;
    private ResponseListener responseListener;

    public void cancel() {
        if (canceler != null) {
            canceler.cancel();
        }
    }

    public String getAction() {
        return this.action;
    }

    public String getMsgId() {
        return this.msgId;
    }

    public boolean hasResponseListener() {
        return this.responseListener != null;
    }

    public void deliverResponse(ResponseVO response) {
        if (responseListener != null) {
            responseListener.onResponse(action, response);
        }
    }

    public String toJson() {
        Map<String, Object> headMap = new HashMap<>(1);
        // The reply flag is sent as a string, so reply(true) gives a header of {"reply":"Y"}.
        headMap.put("reply", reply ? "Y" : "N");

        // Parameters become a JSON string first, so payload holds text that is itself JSON. For
        // example, param("id", 1) yields the string {"id":1}, quoted inside the outer object, and
        // no params yields {}.
        String strParams = JSON.toJSONString(params);

        Map<String, Object> map = new HashMap<>(4);
        map.put("msgId", msgId);
        map.put("action", action);
        map.put("header", headMap);
        map.put("payload", strParams);
        return JSON.toJSONString(map);
    }

    private RequestMessage() {
        this.msgId = UUID.randomUUID().toString();
        this.params = new HashMap<>();
    }

    public static class Builder {
        private String action;
        private Map<String, Object> params;

        private Canceler canceler;
        private ResponseListener responseListener;

        private boolean reply;

        public RequestMessage build() {
            RequestMessage requestMessage = new RequestMessage();
            requestMessage.action = action;
            requestMessage.reply = reply;

            // Entries are copied into the message's own map, so later param calls on the builder
            // do not change a message already built.
            if (params != null && !params.isEmpty()) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    requestMessage.params.put(entry.getKey(), entry.getValue());
                }
            }

            requestMessage.canceler = canceler;
            requestMessage.responseListener = responseListener;

            return requestMessage;
        }

        public Builder action(String action) {
            this.action = action;
            return this;
        }

        public Builder canceler(Canceler canceler) {
            this.canceler = canceler;
            return this;
        }

        public Builder param(String name, Object value) {
            // The map is created lazily; with no param calls it stays null, which build treats as
            // no parameters.
            if (params == null) {
                params = new HashMap<>();
            }
            params.put(name, value);
            return this;
        }

        public Builder responseListener(ResponseListener responseListener) {
            this.responseListener = responseListener;
            return this;
        }

        public Builder reply(boolean reply) {
            this.reply = reply;
            return this;
        }
    }
}
