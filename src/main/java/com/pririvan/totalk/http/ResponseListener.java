package com.pririvan.totalk.http;

/**
 * Request lifecycle callbacks, with errors reported as ApiException2.
 */
public interface ResponseListener {

    void onStart();

    void onSuccess(String result);

    void onError(ApiException2 e);

    void onFinish();

}
