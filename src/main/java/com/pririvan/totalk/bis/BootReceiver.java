/*
 * Starts TTService whenever this receiver gets a broadcast; the intent's action is not checked.
 */
package com.pririvan.totalk.bis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, TTService.class));
    }

}
