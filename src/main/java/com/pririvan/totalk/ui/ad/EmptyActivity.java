/*
 * Hosts an app-open ad in an otherwise empty activity and then hands the user on to the next
 * screen. start launches it from the application context, but returns early when an app-open,
 * interstitial or reward ad is already showing. It lets the first-open variant through only while
 * the static hasFirstOpen flag is unset, and this class only ever sets that flag. onCreate chooses
 * MainActivity or LoginActivity from account availability. After posting to the window, it starts
 * that screen unless it is already open, then shows the ad through AdApplication or finishes. The
 * back key is swallowed throughout.
 */
package com.pririvan.totalk.ui.ad;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.pririvan.tkmob.RewardAd;
import com.pririvan.tkmob.TkInterstitialAd;
import com.pririvan.totalk.AdApplication;
import com.pririvan.totalk.App;
import com.pririvan.totalk.AppLifecycleManager;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.ui.login.LoginActivity;
import com.pririvan.totalk.ui.main.MainActivity;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.util.AppUtils;
import com.safedk.android.utils.Logger;

public class EmptyActivity extends BaseActivity {

    /**
     * Intent extra key that carries the firstOpen argument of start.
     */
    public static final String FIRST_OPEN = "first_open";
    /**
     * Set by the first first-open call that passes the showing checks; non-first-open calls never
     * read or change it.
     */
    public static boolean hasFirstOpen;

    public static void start(boolean firstOpen) {
        if (App.instance().isShowing()) {
            AppLog.debug("EmptyActivity, AppOpen isShowing, return");
            return;
        }

        if (TkInterstitialAd.getInstance().isShowing() || RewardAd.getInstance().isShowing()) {
            AppLog.debug("EmptyActivity, InterstitialAd or RewardAd isShowing, return");
            return;
        }

        // Example: start(true) twice; the first call sets the flag and launches, the second
        // returns here, while start(false) skips this check entirely.
        if (firstOpen && hasFirstOpen) {
            AppLog.debug("EmptyActivity, already start first open ad, return");
            return;
        }

        if (firstOpen) {
            hasFirstOpen = true;
        }

        Intent intent = new Intent(App.instance(), EmptyActivity.class);
        intent.putExtra(FIRST_OPEN, firstOpen);
        // FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from the application
        // context rather than from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        safedkApplicationStartActivity(App.instance(), intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is reported as handled so it does nothing; every other key returns false without
        // calling the superclass.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        AppLog.debug("AdmobAppOpenAdManager, onBackPressed");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Repeats the check from start, because an interstitial or reward ad may have begun
        // showing between start and creation.
        if (TkInterstitialAd.getInstance().isShowing() || RewardAd.getInstance().isShowing()) {
            AppLog.debug("EmptyActivity, InterstitialAd or RewardAd isShowing");
            finish();
            return;
        }

        AppLog.debug("EmptyActivity, onCreate");
        final Class<?> jumpClass = AppConfig.getInstance().isAccountAvailable() ? MainActivity.class : LoginActivity.class;
        // Defaults to true, so an intent without the extra counts as a first show and logs
        // app_open_a_show.
        boolean isFirstShow = getIntent().getBooleanExtra(FIRST_OPEN, true);
        AppLog.debug("EmptyActivity, is first show: " + isFirstShow);

        if (isFirstShow) {
            AppUtils.logAccountEvent("app_open_a_show");
        } else {
            AppUtils.logAccountEvent("app_open_b_show");
        }

        final AdApplication application = (AdApplication) getApplication();
        // Posting to the decor view defers the jump and the ad until the window's queue runs this
        // task, after onCreate has returned.
        getWindow().getDecorView().post(() -> {

            // Skips starting the target screen when AppLifecycleManager already tracks an instance
            // of it, so no second copy is opened.
            if (AppLifecycleManager.getInstance().findActivity(jumpClass) == null) {
                safedkActivityStartActivity(this, new Intent(this, jumpClass));
            }

            if (application.isAdAvailable()) {
                application.showAdIfAvailable(
                        EmptyActivity.this,
                        new AdApplication.OnShowAdCompleteListener() {
                            @Override
                            public void onAdShown() {
                                AppUtils.logAccountEvent("app_open_show");
                            }

                            @Override
                            public void onAdSkipped() {
                                // Clears isFirstLoad on both app-open managers before closing, in
                                // the skip case only.
                                application.applovinAppOpenAdManager.isFirstLoad = false;
                                application.admobAppOpenAdManager.isFirstLoad = false;
                                finish();
                            }
                        });
            } else {
                finish();
            }
        });
    }

    // Logs the call through SafeDK, then starts the activity unless the intent is null.
    public static void safedkActivityStartActivity(Activity activity, Intent intent) {
        // The log line is written even when the intent is null.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    // Logs the call through SafeDK, then starts the activity unless the intent is null.
    public static void safedkApplicationStartActivity(Application application, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Application;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        application.startActivity(intent);
    }
}
