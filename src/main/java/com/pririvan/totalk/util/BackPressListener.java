/*
 * Single-method callback that answers a back press with a boolean result.
 */
package com.pririvan.totalk.util;

public interface BackPressListener {
    boolean onBackPressed();
}
