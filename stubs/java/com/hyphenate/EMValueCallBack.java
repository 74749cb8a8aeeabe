package com.hyphenate;

/**
 * Stand-in for the Hyphenate chat SDK's EMValueCallBack: an asynchronous result with a value,
 * reported by the stand-in chat service on the main looper.
 */
public interface EMValueCallBack<T> {

    void onSuccess(T value);

    void onError(int error, String errorMsg);
}
