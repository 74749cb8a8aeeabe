/*
 * Integer constants for the connection states that WebSocketClient tracks, plus the close code and
 * reason it sends on a normal close and reports when that close fails.
 */
package com.pririvan.tkmob.ws;

public final class WebSocketState {
    /**
     * 当前未连接
     */
    public static final int DISCONNECTED = -1;
    /**
     * 当前正在连接中
     */
    public static final int CONNECTING = 0;
    /**
     * 当前已连接
     */
    public static final int CONNECTED = 1;

    class CloseCode {
        /**
         * 1000 is the normal-closure code defined by the WebSocket standard.
         */
        public static final int NORMAL = 1000;
        public static final int ABNORMAL = 1001;
    }

    class CloseReason {
        public static final String NORMAL = "normal close";
        public static final String ABNORMAL = "abnormal close";
    }
}
