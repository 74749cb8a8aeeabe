/*
 * Callbacks that report an HTTP request's start, its response body on success, a cancellation, or
 * an error with codes.
 */
package com.briletix.adfalcon.android.sdk.conn;

import com.briletix.adfalcon.android.sdk.constant.AdErrorCode;

public interface ConnectionListener {
    void onStart();

    void onSuccess(String response);

    void onCancel();

    void onError(int errorCode, String message, AdErrorCode errorCodeEnum);
}
