package com.hyphenate.easeui.ui;

import java.nio.charset.StandardCharsets;

/**
 * The kit's Base64 text form: encode gives the standard alphabet with padding, decode takes it
 * back (line breaks and spaces are skipped).
 */
public class Base64 {

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text) {
        return java.util.Base64.getMimeDecoder().decode(text.getBytes(StandardCharsets.US_ASCII));
    }
}
