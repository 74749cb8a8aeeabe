/*
 * Receives an error code and message, such as those MessageDispatcher reports for bad responses.
 */
package com.pririvan.tkmob.message;

public interface ErrorListener {
    void onError(int code, String msg);
}
