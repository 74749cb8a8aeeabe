/*
 * Four hooks that submitSignature relays from its BaseCallback, with raw JSON on success.
 */
package com.pririvan.totalk.network;

public interface ApiListener {

    void onStart();

    void onError(ApiException err);

    void onSuccess(String result);

    void onFinish();
}
