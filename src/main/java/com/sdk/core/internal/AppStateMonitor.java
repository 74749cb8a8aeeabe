package com.sdk.core.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;

import com.sdk.core.session.AdSessionImpl;

import java.util.Collection;

/**
 * Monitors the application state.
 */
public class AppStateMonitor implements Application.ActivityLifecycleCallbacks {

    @SuppressLint("StaticFieldLeak")
    /** The singleton instance. */
    private static AppStateMonitor instance = new AppStateMonitor();

    /**
     * Interface definition for a callback to be invoked by {@link AppStateMonitor}
     * when application foreground or background state is changed.
     */
    public  interface ForegroundListener {
        /**
         * Called when application foreground or background is changed.
         * <br/>
         * @param state - boolean value, true indicates app going from background to foreground state.
         */
        void onForegroundChanged(boolean state);
    }

    /**
     * true means the app is in the background. It starts as false, meaning foreground.
     */
    private boolean appBackground;
    private boolean isRegistered;
    private ForegroundListener listener;

    /**
     * Hidden default constructor.
     */
    private AppStateMonitor() {
    }

    /**
     * @return the singleton instance
     */
    public static AppStateMonitor getInstance() {
        return instance;
    }

    /**
     * state is the new background flag. Changes are recorded even while unregistered, but sessions
     * and the listener hear of them only while registered. The listener gets the inverse, so true
     * means foreground.
     */
    private void updateForeground(boolean state) {
        if (appBackground != state) {
            appBackground = state;
            if (isRegistered) {
                notifySessions();
                if (listener != null) {
                    listener.onForegroundChanged(!state);
                }
            }
        }
    }

    private void notifySessions() {
        // Every known session receives the foreground flag, not only the active ones.
        boolean appState = !appBackground;
        Collection<AdSessionImpl> collection = AdSessionRegistry.getInstance().getSessions();
        for (AdSessionImpl session : collection) {
             session.getSessionAgent().setAppForeground(appState);
        }
    }

    /**
     * Registers for activity lifecycle callbacks if the given context is an Application.
     * @param ctx - application context
     */
    public void register(@NonNull Context ctx) {
        // Only an Application context can register the callbacks, and any other Context is
        // ignored. Registering does not set isRegistered; only activate does.
        if (ctx instanceof Application) {
            ((Application) ctx).registerActivityLifecycleCallbacks(this);
        }
    }

    /**
     * Sets a particular {@link ForegroundListener}.
     *
     * @param listener instance, allows to be notified for foreground change
     */
    public void setListener(ForegroundListener listener) {
        this.listener = listener;
    }

    /**
     * Stops reporting state changes and clears the listener.
     */
    public void unregister() {
        // Resetting to foreground means the next activate starts from the foreground state.
        isRegistered = false;
        appBackground = false;
        listener = null;
    }

    /**
     * Starts reporting state changes, assuming the app is in the foreground.
     */
    public void activate() {
        // Activation pushes the foreground state to all sessions right away but does not call the
        // listener.
        isRegistered = true;
        appBackground = false;
        notifySessions();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Any activity start counts as entering the foreground.
        updateForeground(false);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @VisibleForTesting
    RunningAppProcessInfo getRunningAppProcessInfo() {
        RunningAppProcessInfo appProcessInfo = new RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(appProcessInfo);
        return appProcessInfo;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Below API 16, stopping an activity never changes the state.
        if (Build.VERSION.SDK_INT >= 16) {
            // This is true when the process importance is anything other than
            // IMPORTANCE_FOREGROUND.
            boolean inForeground = getRunningAppProcessInfo().importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            // The app is marked background only if, in addition, no running active session's ad
            // view has window focus. A single focused ad view keeps it foreground.
            boolean noFocus = true;

            Collection<AdSessionImpl> collection = AdSessionRegistry.getInstance().getActiveSessions();
            for (AdSessionImpl sessionImpl : collection) {
                 // Sessions that are not running are skipped, even if their view has focus.
                 if (!sessionImpl.isRunning()) {
                     continue;
                 }
                 View child = sessionImpl.getAdView();
                 if (child != null && child.hasWindowFocus()) {
                     noFocus = false;
                 }
            }
            updateForeground(inForeground && noFocus);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
