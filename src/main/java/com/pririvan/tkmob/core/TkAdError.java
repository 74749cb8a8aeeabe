/*
 * Immutable error value pairing an integer code with a message for ad failures. The shared
 * constants cover the common cases, and the constructor substitutes a default text so
 * getErrorMessage never returns null or an empty string.
 */
package com.pririvan.tkmob.core;

import android.text.TextUtils;

public class TkAdError {

    private final int errorCode;
    private final String errorMessage;

    /**
     * Negative codes mark request-level and unknown failures, while the positive 100–105 range
     * below covers network, fill, frequency, request, internal and server failures.
     */
    public static final int CODE_REQUEST_ERROR = -1;
    public static final int CODE_UNKNOWN_ERROR = -2;

    public static final int CODE_NO_FILL = 101;
    public static final int CODE_NETWORK_ERROR = 100;
    public static final int CODE_TOO_FREQUENT = 102;
    public static final int CODE_INVALID_REQUEST = 103;
    public static final int CODE_INTERNAL_ERROR = 104;
    public static final int CODE_SERVER_ERROR = 105;

    /**
     * Shared instances are built through create, and their fields are final, so one instance can
     * be handed to any number of callers.
     */
    public static final TkAdError NETWORK_ERROR = create(CODE_NETWORK_ERROR, "Network Error");

    public static final TkAdError NO_FILL = create(CODE_NO_FILL, "No Fill");

    public static final TkAdError TOO_FREQUENT = create(CODE_TOO_FREQUENT, "Ad was re-loaded too frequently");

    public static final TkAdError INVALID_REQUEST = create(CODE_INVALID_REQUEST, "Invalid request");

    public static final TkAdError INTERNAL_ERROR = create(CODE_INTERNAL_ERROR, "Internal Error");

    public static final TkAdError SERVER_ERROR = create(CODE_SERVER_ERROR, "Server Error");

    public static final TkAdError REQUEST_ERROR = create(CODE_REQUEST_ERROR, "Request Error");

    public TkAdError(int errorCode, String errorMessage) {
        // TextUtils.isEmpty is true for both null and "", so new TkAdError(104, null) reports
        // "unknown error".
        if (TextUtils.isEmpty(errorMessage)) {
            errorMessage = "unknown error";
        }
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public static TkAdError create(int errorCode, String errorMessage) {
        return new TkAdError(errorCode, errorMessage);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        // For NO_FILL this yields "errorCode=101, errorMessage=No Fill".
        return "errorCode=" + errorCode + ", errorMessage=" + errorMessage;
    }
}
