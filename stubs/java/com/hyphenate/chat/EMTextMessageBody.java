package com.hyphenate.chat;

/**
 * Stand-in for the Hyphenate chat SDK's EMTextMessageBody: a text message's text.
 */
public class EMTextMessageBody extends EMMessageBody {

    private final String message;

    public EMTextMessageBody(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
