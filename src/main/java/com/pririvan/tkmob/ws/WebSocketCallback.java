/*
 * Receives WebSocketClient events; every method is an empty default, so a subclass overrides only
 * the events it needs.
 */
package com.pririvan.tkmob.ws;

import okhttp3.Response;

import okio.ByteString;

public abstract class WebSocketCallback {
    public void onTextMessage(String text) {
    }

    public void onBinaryMessage(ByteString bytes) {
    }

    public void onOpen() {
    }

    public void onClosed(int code, String reason) {
    }

    public void onFailure(Throwable throwable, Response response) {
    }
}
