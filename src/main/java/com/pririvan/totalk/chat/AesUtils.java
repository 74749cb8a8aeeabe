/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding, turning text into Base64
 * ciphertext and back. Both directions build the same key through getDefaultKey and
 * buildSecretKey, so what encrypt returns is what decrypt expects. Any failure is printed and
 * reported as a null return.
 */
package com.pririvan.totalk.chat;

import android.util.Base64;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesUtils {
    /**
     * Target key size in characters; for the default key, which holds only ASCII digits, each
     * character is one UTF-8 byte, so 32 gives a 256-bit AES key.
     */
    public final static int KEY_LENGTH = 32;
    private static final Charset CHARSET = StandardCharsets.UTF_8;
    private static final String PAD_TEXT = "0";
    private static final String ALGORITHM = "AES";

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    public AesUtils() {

    }

    public static byte[] decodeBase64(String str) {
        return Base64.decode(str, Base64.NO_WRAP);
    }

    /**
     * NO_WRAP keeps the output on one line, matching the flag decodeBase64 uses when reading it
     * back.
     */
    public static String encodeBase64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
    
    /**
     * Returns null instead of throwing when the text is not valid Base64, was made with another
     * key, or has bad padding.
     */
    public static String decrypt(String text) {
        try {
            byte[] input = decodeBase64(text);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, buildSecretKey(getDefaultKey()));
            byte[] plainText = cipher.doFinal(input);
            return new String(plainText, CHARSET);
        } catch (Exception ex) {
            printError(ex);
        }
        return null;
    }

    /**
     * A null text throws inside the try and also ends in a null return.
     */
    public static String encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, buildSecretKey(getDefaultKey()));
            byte[] cipherText = cipher.doFinal(text.getBytes(CHARSET));
            return encodeBase64(cipherText);
        } catch (Exception ex) {
            printError(ex);
        }
        return null;
    }

    private static void printError(Exception ex) {
        ex.printStackTrace();
    }
    
    /**
     * Pads with PAD_TEXT up to KEY_LENGTH but never shortens; a key already longer than 32
     * characters is used as is.
     */
    public static SecretKeySpec buildSecretKey(String key) {
        String passwordFinal = padKey(key, KEY_LENGTH, PAD_TEXT);
        return new SecretKeySpec(passwordFinal.getBytes(CHARSET), ALGORITHM);
    }

    /**
     * Appends the digits 1 through 9, giving the 9-character string 123456789, which
     * buildSecretKey then pads to 32 characters.
     */
    public static String getDefaultKey() {
        StringBuilder defaultKey = new StringBuilder();
        for (int i = 1; i <= 9; i ++) {
            defaultKey.append(i);
        }
        return defaultKey.toString();
    }

    // 密钥不足指定长度时在末尾补齐
    private static String padKey(String key, int length, String s) {
        int keyLength = key.length();
        if (keyLength < length) {
            StringBuilder sb = new StringBuilder();
            sb.append(key);
            // Example: a 9-character key gets 32 - 9 = 23 copies of s appended.
            for (int i = 0; i < length - keyLength; i ++) {
                sb.append(s);
            }
            key = sb.toString();
        }
        return key;
    }
}
