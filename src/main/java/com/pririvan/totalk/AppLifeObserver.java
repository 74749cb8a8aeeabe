/*
 * Tracks whether the whole process is in the foreground by setting a static flag on the
 * process-wide ON_START and ON_STOP events, once App.onCreate adds it to ProcessLifecycleOwner.
 */
package com.pririvan.totalk;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.pririvan.totalk.ui.main.MainActivity;
import com.pririvan.totalk.util.AppLogger;

public class AppLifeObserver implements LifecycleObserver {

    /**
     * Starts true, so reads made before the first ON_START report the app as in the foreground.
     */
    public static boolean sIsCurrentRunningForeground = true;

    public AppLifeObserver() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onAppStart() {
        AppLogger.debug(" ===> app Start");
        sIsCurrentRunningForeground = true;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onAppStop() {
        AppLogger.debug(" ===> app enter Stop");
        sIsCurrentRunningForeground = false;

        MainActivity activity = (MainActivity) AppLifecycleManager.getInstance().findActivity(MainActivity.class);
    }
}
