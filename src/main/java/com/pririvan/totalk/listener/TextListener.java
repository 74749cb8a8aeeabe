/*
 * Single-method callback interface that hands one String of text onward.
 */
package com.pririvan.totalk.listener;

public interface TextListener {
    void onText(String text);
}
