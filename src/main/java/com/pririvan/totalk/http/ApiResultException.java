/*
 * Checked exception that carries a server error code beside the message; the code reads as "-1"
 * when it is null or omitted.
 */
package com.pririvan.totalk.http;

public class ApiResultException extends Exception {
    private String errorCode;

    public ApiResultException(String msg) {
        this("-1", msg);
    }

    public ApiResultException(String errorCode, String msg) {
        super(msg);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode == null ? "-1" : errorCode;
    }
}
