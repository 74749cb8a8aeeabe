/*
 * Adapts the platform android.util.Base64 codec to the Base64.Encoder interface through one shared
 * instance that is created eagerly, so getInstance never returns null. Encoding uses a fixed flag
 * set while decoding uses the platform DEFAULT flags.
 */
package com.beltanex.xmpp.util.stringencoder.android;

import com.beltanex.xmpp.util.stringencoder.Base64;

public class AndroidBase64Encoder implements Base64.Encoder {

    /**
     * NO_WRAP keeps each encoded result on a single line, with no newline characters inserted into
     * long output.
     */
    private static final int BASE64_ENCODER_FLAGS = android.util.Base64.NO_WRAP;

    /**
     * The constructor is private, so this field is the only instance callers can reach.
     */
    private static AndroidBase64Encoder instance = new AndroidBase64Encoder();

    private AndroidBase64Encoder() {};

    public static AndroidBase64Encoder getInstance() {
        return instance;
    }

    @Override
    public byte[] decode(String base64String) {
        return android.util.Base64.decode(base64String, android.util.Base64.DEFAULT);
    }

    @Override
    public byte[] decode(byte[] base64Data, int offset, int len) {
        return android.util.Base64.decode(base64Data, offset, len, android.util.Base64.DEFAULT);
    }

    @Override
    public byte[] encode(byte[] data, int offset, int len) {
        return android.util.Base64.encode(data, offset, len, BASE64_ENCODER_FLAGS);
    }

    @Override
    public String encodeToString(byte[] data, int offset, int len) {
        return android.util.Base64.encodeToString(data, offset, len, BASE64_ENCODER_FLAGS);
    }

}
