package com.beltanex.sdk;

/** An SDK error: a code from FYErrorCode, its text and, for channel events, the member it names. */
public class FYError {
    public int code;
    public String msg;
    public String userId;

    public FYError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public FYError(int code, String msg, String userId) {
        this(code, msg);
        this.userId = userId;
    }

    @Override
    public String toString() {
        return "FYError{code=" + code + ", msg='" + msg + "'" + (userId == null ? "" : ", userId=" + userId) + "}";
    }
}
