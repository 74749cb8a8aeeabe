/*
 * Callback that reports a clicked position, its enabled flag and an action.
 */
package com.pririvan.totalk.listener;

public interface ItemClickListener {
    void onClickListener(int position, boolean enable, String action);

}
