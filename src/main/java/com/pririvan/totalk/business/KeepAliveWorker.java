/*
 * Periodic background check that, while the app is not in the foreground, loads an app-open ad if
 * none is available and logs whether a launcher native ad is available. start() registers the job
 * once under a unique name. Each doWork checks the foreground state and hands the ad work to the
 * UI thread.
 */
package com.pririvan.totalk.business;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.pririvan.tkmob.core.util.TkMobUtils;
import com.pririvan.totalk.AdApplication;
import com.pririvan.totalk.App;
import com.pririvan.totalk.ad.LauncherNativeAdManager;
import com.pririvan.totalk.util.AppLog;

import java.util.concurrent.TimeUnit;

public class KeepAliveWorker extends Worker {
    private static final String TAG = "KeepAliveWorker";

    public KeepAliveWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Periodic (WorkManager's minimum period, 15 minutes), once per app: the work already enqueued
     * under the name TAG is kept.
     */
    public static void start(Context context) {
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(KeepAliveWorker.class, 15, TimeUnit.MINUTES).build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(TAG, ExistingPeriodicWorkPolicy.KEEP, req);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            boolean isAppInForeground = App.isAppInForeground();
            AppLog.debug("----------> " + TAG + ", doWork isAppInForeground:" + isAppInForeground);
            // Nothing is done while the app is in the foreground, so in that case each run only
            // logs and succeeds.
            if (!isAppInForeground) {
                AdApplication adApplication = App.instance();
                // The ad managers are used on the UI thread. doWork returns success as soon as
                // this is posted, so the result does not reflect whether an ad loaded.
                TkMobUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null application instance falls into the else branch and only logs,
                        // with no load attempted.
                        if (adApplication != null && !adApplication.admobAppOpenAdManager.isAdAvailable()) {
                            AppLog.debug("----------> " + TAG + ", appOpen is not available , loadAd");
                            adApplication.admobAppOpenAdManager.loadAd(App.instance());
                        } else {
                            AppLog.debug("----------> " + TAG + ", appOpen is  available!");
                        }
                        // The launcher native ad is only checked and logged here, never loaded.
                        if (!LauncherNativeAdManager.getInstance().isAdAvailable()) {
                            AppLog.debug("----------> " + TAG + ", LauncherNative is not available");
                        } else {
                            AppLog.debug("----------> " + TAG + ", LauncherNative is  available!");
                        }
                    }
                });
            }

        } catch (Exception e) {
            AppLog.debug("----------> " + TAG + ", doWork e:" + e);
            return Result.failure();
        }

        return Result.success();
    }
}
