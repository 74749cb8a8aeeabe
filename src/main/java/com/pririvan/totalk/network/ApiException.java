/*
 * Checked API error carrying a string result code; getCode reports "-1" when none or null was
 * given.
 */
package com.pririvan.totalk.network;

public class ApiException extends Exception {

    private String code;

    public ApiException(String msg) {
        this("-1", msg);
    }

    public ApiException(String code, String msg) {
        super(msg);
        this.code = code;
    }

    public String getCode() {
        return code == null ? "-1" : code;
    }
}
