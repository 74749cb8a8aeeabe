package com.pririvan.totalk.googlepay;

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer) and possibly a
 * message (String). You can get those by calling
 * {@link #getResponseCode()} and {@link #getMessage()}, respectively. You
 * can also inquire whether a result is a success or a failure by
 * calling {@link #isSuccess()} and {@link #isFailure()}.
 */
public class IabResult {

    int responseCode;
    String message;

    public IabResult(int responseCode, String message) {
        this.responseCode = responseCode;
        // A null, empty or whitespace-only message falls back to the code's description alone.
        // Otherwise the description is appended: "Timed out" with code 6 becomes "Timed out
        // (response: <description of 6>)".
        if (message == null || message.trim().length() == 0) {
            this.message = IabHelper.getResponseDescription(responseCode);
        } else {
            this.message = message + " (response: " +
                    IabHelper.getResponseDescription(responseCode) + ")";
        }
    }

    /**
     * Returns the response code (an integer) of this result.
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Returns the message of this result.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Returns whether this result represents a successful operation.
     */
    public boolean isSuccess() {
        // Only code 0 counts as success; every other code, negatives included, is a failure.
        return responseCode == 0;
    }

    /**
     * Returns whether this result represents a failed operation.
     */
    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage() + " :: " + getResponseCode();
    }
}
