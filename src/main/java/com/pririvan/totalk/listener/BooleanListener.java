/*
 * Callback interface that receives one checked state when something toggles.
 */
package com.pririvan.totalk.listener;

public interface BooleanListener {
    void onToggle(boolean checked);
}
