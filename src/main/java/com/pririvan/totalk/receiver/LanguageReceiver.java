/*
 * Finishes every activity tracked by AppLifecycleManager whenever a broadcast arrives, without
 * checking its action; an exception thrown while finishing is caught and only written to the debug
 * log.
 */
package com.pririvan.totalk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pririvan.totalk.AppLifecycleManager;
import com.pririvan.totalk.util.AppLogger;

public class LanguageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // 处理系统语言切换的逻辑
        try {
            AppLifecycleManager.getInstance().finishAllActivities();
        } catch (Exception e) {
            AppLogger.debug("LanguageReceiver onReceive" + e.getMessage());
        }
    }
}
