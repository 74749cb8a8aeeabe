/*
 * Registered as activity lifecycle callbacks, it adds each activity in onActivityCreated and drops
 * it in onActivityDestroyed. Every other callback is empty, so the list follows whether an
 * activity exists, not whether it is visible.
 */
package lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the activities that are created and not yet destroyed, oldest first, so that the app can
 * finish them all on exit.
 */
public class AppLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    /**
     * Copy-on-write lets callers iterate while callbacks remove activities, because each iterator
     * reads a snapshot.
     */
    private final List<Activity> activityList = new CopyOnWriteArrayList<>();

    /**
     * This is the live list, not a copy, so a caller's changes alter the tracking.
     */
    public List<Activity> getActivityList() {
        return activityList;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        activityList.add(activity);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        activityList.remove(activity);
    }
}
