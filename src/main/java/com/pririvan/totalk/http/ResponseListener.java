package com.pririvan.totalk.http;

/**
 * Request lifecycle callbacks, with errors reported as ApiResultException.
 */
public interface ResponseListener {

    void onStart();

    void onSuccess(String result);

    void onError(ApiResultException e);

    void onFinish();

}
