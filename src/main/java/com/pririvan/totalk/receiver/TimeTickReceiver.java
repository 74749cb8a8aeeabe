/*
 * Receiver whose onReceive compares the incoming action with Intent.ACTION_TIME_TICK and changes
 * no state.
 */
package com.pririvan.totalk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class TimeTickReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        TextUtils.equals(intent.getAction(), Intent.ACTION_TIME_TICK);
    }
}
