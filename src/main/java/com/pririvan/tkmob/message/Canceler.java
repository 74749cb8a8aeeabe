/*
 * Callback a RequestMessage runs when its pending request is cancelled.
 */
package com.pririvan.tkmob.message;

public interface Canceler {
    void cancel();
}
