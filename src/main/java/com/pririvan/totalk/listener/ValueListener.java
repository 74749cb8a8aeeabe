/*
 * Single-method callback interface passing one String value to its implementer.
 */
package com.pririvan.totalk.listener;

public interface ValueListener {
    void onValue(String v);
}
