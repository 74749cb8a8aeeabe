/*
 * Holds at most one loaded AdMob app open ad and decides when to request it, expire it and show
 * it. loadAd sends a request only when none is in flight, the account is available, the user is
 * not VIP and no fresh ad is held. Its callbacks store the ad, stamp the load time and answer a
 * one-shot AdApplication.AdLoadListener. isAdAvailable treats an ad older than four hours as gone
 * and drops it. showAd tracks isShowing across the full-screen callbacks, and after a dismissal or
 * a show failure it clears the ad and starts the next load, so loading and showing alternate.
 */
package com.pririvan.totalk;

import android.app.Activity;
import android.content.Context;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.section.chat.activity.ChatActivity;
import com.pririvan.totalk.ui.ad.EmptyActivity;
import com.pririvan.totalk.ui.dial.viewmode.InCallVM;
import com.pririvan.totalk.ui.main.LauncherActivity;
import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.util.AppUtils;
import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

public class AdmobAppOpenAdManager {
    /**
     * The single cached ad; null means there is nothing to show, whether it was never loaded,
     * expired, dismissed or failed to show.
     */
    private AppOpenAd appOpenAd = null;
    /**
     * Blocks parallel requests; set before AppOpenAd.load and cleared in both load callbacks.
     */
    private boolean isLoading = false;
    /**
     * True from just before show() until dismissal or a show failure; starting a new load also
     * resets it to false.
     */
    private boolean isShowing = false;
    /**
     * Cleared once the first load attempt finishes, whether it succeeds or fails, so the auto-show
     * in onAdLoaded can only happen for that first result.
     */
    public boolean isFirstLoad = true;

    /**
     * Keep track of the time an app open ad is loaded to ensure you don't show an expired ad.
     */
    private long loadTimeMillis = 0;
    /**
     * Wall-clock time when the current request started; onAdLoaded subtracts it from
     * loadTimeMillis to get the load duration, and getLoadStartTime exposes it.
     */
    private long loadStartTimeMillis = 0;

    /**
     * One-shot listener: each path that reports a result calls it once and then clears it, so a
     * caller must set it again before every load it wants to hear about.
     */
    private AdApplication.AdLoadListener loadListener;

    /**
     * Check if ad was loaded less than n hours ago.
     */
    private boolean isLoadedWithinHours(long numHours) {
        // Date.getTime() Returns the number of milliseconds since January 1, 1970, 00:00:00 GMT represented by this Date object.
        long dateDifference = (new Date()).getTime() - this.loadTimeMillis;
        // Example: with numHours 4 the limit is 14,400,000 ms; an ad loaded 5 hours ago gives a
        // difference of 18,000,000 ms, so the check fails.
        boolean wasLoadTimeLessThanNHoursAgo = dateDifference < (numHours * 3600000L);
        AppLogger.debug("AdmobAppOpenAdManager, wasLoadTimeLessThanNHoursAgo: " + wasLoadTimeLessThanNHoursAgo);
        // Expiry has a side effect: a stale ad is dropped here, so any caller of isAdAvailable can
        // clear the cache.
        if (!wasLoadTimeLessThanNHoursAgo) appOpenAd = null;
        return wasLoadTimeLessThanNHoursAgo;
    }

    public long getLoadStartTime() {
        return loadStartTimeMillis;
    }

    /**
     * Check if ad exists and can be shown.
     */
    public boolean isAdAvailable() {
        AppLogger.debug("AdmobAppOpenAdManager, isAdAvailable: " + (appOpenAd != null));
        // The short-circuit keeps isLoadedWithinHours from running when there is no ad, so a null
        // ad returns false without any time check.
        return appOpenAd != null && isLoadedWithinHours(4);
    }

    /**
     * AD_UNIT_ID is the id passed by the single-argument loadAd.
     */
    public static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000001";
    public static final String AD_UNIT_ID_ALT = "ca-app-pub-0000000000000000/0000000002";
    public static final String AD_PLACEMENT_ID = "000000000";

    /**
     * Used by the reload paths in showAd; it always requests AD_UNIT_ID.
     */
    public void loadAd(Context context) {
        loadAd(context, AD_UNIT_ID);
    }

    /**
     * Request an ad.
     */
    public void loadAd(Context context, String placementId) {
        AppLogger.debug("AdmobAppOpenAdManager, load Ad isLoadingAd: " + isLoading);
        AppLogger.debug("AdmobAppOpenAdManager, load Ad isAccountAvailable: " + AppConfig.getInstance().isAccountAvailable());
        AppLogger.debug("AdmobAppOpenAdManager, load Ad isVip: " + AppConfig.getInstance().isVip());
        AppLogger.debug("AdmobAppOpenAdManager, load Ad isAdAvailable: " + isAdAvailable());

        // Do not load ad if there is an unused ad or one is already loading.
        if (isLoading || !AppConfig.getInstance().isAccountAvailable() || AppConfig.getInstance().isVip() || isAdAvailable()) {
            // When a load is skipped, a waiting listener is still answered with whether a fresh ad
            // is held (for example, true when an ad is already cached) and is then released.
            if (loadListener != null) {
                loadListener.onAdLoadResult(isAdAvailable());
                loadListener = null;
            }
            return;
        }

        // State is set before the asynchronous call, so a second loadAd that arrives before the
        // callback returns early.
        isLoading = true;
        isShowing = false;
        loadStartTimeMillis = System.currentTimeMillis();

        AdRequest request = new AdRequest.Builder().build();

        // Only chooses which start event is logged; the load goes ahead either way.
        boolean isAppInForeground = AppLifecycleManager.getInstance().hasUnmatchedResume();
        AppLogger.debug("AdmobAppOpenAdManager, start load isAppInForeground: " + isAppInForeground);
        AppUtils.logAccountEvent(isAppInForeground ? "app_open_start_load_in_foreground" : "app_open_start_load_in_background");

        AppOpenAd.load(
                context, placementId, request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        AppLogger.debug("AdmobAppOpenAdManager, onAdLoaded.");
                        // Stamping the load time here starts the four-hour window checked by
                        // isAdAvailable.
                        loadTimeMillis = (new Date()).getTime();
                        long loadedTime = loadTimeMillis - loadStartTimeMillis;
                        AppUtils.logLoadTime("app_open_loaded", loadedTime);
                        // Duration buckets: up to 6 s is a, up to 10 s is b, up to 20 s is c,
                        // anything longer is d; for example, an 8,500 ms load logs
                        // app_open_loaded_time_b.
                        if (loadedTime <= 6 * 1000L) {
                            AppUtils.logEvent("app_open_loaded_time_a");
                        }else if (loadedTime<= 10 * 1000L) {
                            AppUtils.logEvent("app_open_loaded_time_b");
                        }else if (loadedTime<=  20 * 1000L) {
                            AppUtils.logEvent("app_open_loaded_time_c");
                        }else{
                            AppUtils.logEvent("app_open_loaded_time_d");
                        }
                        appOpenAd = ad;
                        isLoading = false;
                        // The listener is told before the auto-show check, so it learns the result
                        // even when no ad is shown now.
                        if (loadListener != null) {
                            loadListener.onAdLoadResult(true);
                            loadListener = null;
                        }

                        Activity topActivity = AppLifecycleManager.getInstance().getTopActivity();
                        InCallVM inCallViewModel = App.instance().getAppViewModelProvider().get(InCallVM.class);

                        // Auto-show happens only for the first load result, and only while the app
                        // is in the foreground, no call exists, no ad is showing and the top
                        // activity is neither the launcher nor a chat screen.
                        if (isFirstLoad &&
                                (!(topActivity instanceof LauncherActivity)) &&
                                (!(topActivity instanceof ChatActivity)) &&
                                inCallViewModel.getCallInfo().getValue() == null &&
                                App.isAppInForeground() &&
                                !isShowing()
                        ) {
                            // Any existing EmptyActivity is finished first, so the new start is a
                            // fresh instance.
                            AppLifecycleManager.getInstance().finishActivitiesOfClass(EmptyActivity.class);
                            EmptyActivity.start(false);
                        }
                        // Cleared after the check, so later loads only cache the ad for the next
                        // showAd.
                        isFirstLoad = false;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Handle the error.
                        AppLogger.error("AdmobAppOpenAdManager, e: " + loadAdError.toString());
                        // Failure also stamps loadTimeMillis, but with appOpenAd still null this
                        // does not change isAdAvailable.
                        loadTimeMillis = (new Date()).getTime();
                        AppUtils.logFailure("app_open_failed", loadAdError.getCode() + " :: " + loadAdError.getMessage());
                        // A failed first load also uses up the auto-show chance.
                        isFirstLoad = false;
                        isLoading = false;
                        if (loadListener != null) {
                            loadListener.onAdLoadResult(false);
                            loadListener = null;
                        }
                    }
                });
    }

    /**
     * Replaces any waiting listener without notifying it.
     */
    public void setOnAdLoadListener(AdApplication.AdLoadListener onAdLoadListener) {
        this.loadListener = onAdLoadListener;
    }

    public boolean isShowing() {
        return isShowing;
    }

    /**
     * Shows the ad if one isn't already showing.
     */
    public void showAd(@NonNull Activity activity, @NonNull AdApplication.OnShowAdCompleteListener listener) {
        // Without a usable ad the listener receives onAdSkipped, and a load is started for the
        // next chance.
        if (!isAdAvailable()) {
            AppLogger.debug("AdmobAppOpenAdManager, The app open ad is not ready yet.");
            listener.onAdSkipped();
            loadAd(activity);
            return;
        }
        if (!AppConfig.getInstance().isAccountAvailable()) {
            return;
        }
        // A second call while the ad is on screen reports a skip to its own listener and leaves
        // the shown ad alone.
        if (isShowing) {
            AppLogger.debug("AdmobAppOpenAdManager, The app open ad is already showing.");
            listener.onAdSkipped();
            return;
        }

        AppLogger.debug("AdmobAppOpenAdManager, Will show ad.");
        // The callback is installed before show(), so every outcome of this show reaches the
        // listener.
        appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // Set the reference to null so isAdAvailable() returns false.
                appOpenAd = null;
                // Dismissal is reported through onAdSkipped too, so the listener gets the same
                // callback whether or not the ad was seen; the reload comes after the reference is
                // cleared, so loadAd does not return early on a held ad.
                isShowing = false;
                AppLogger.debug("AdmobAppOpenAdManager, onAdDismissedFullScreenContent");
                listener.onAdSkipped();
                loadAd(activity);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Same cleanup as a dismissal, plus a failure event carrying the SDK error code
                // and message.
                appOpenAd = null;
                isShowing = false;
                AppLogger.debug("AdmobAppOpenAdManager, onAdFailedToShowFullScreenContent: " + adError);
                listener.onAdSkipped();
                AppUtils.logFailure("app_open_show_failed", adError.getCode() + " :: " + adError.getMessage());
                loadAd(activity);
            }

            @Override
            public void onAdShowedFullScreenContent() {
                AppLogger.debug("AdmobAppOpenAdManager, onAdShowedFullScreenContent: ");
                listener.onAdShown();
                isShowing = true;

                // Looks up the SDK's AdActivity in the tracked activity stack, gives its window a
                // white background and replaces its window callback.
                AdActivity adActivity = (AdActivity) AppLifecycleManager.getInstance().findActivity(AdActivity.class);
                adActivity.getWindow().getDecorView().setBackgroundColor(activity.getColor(R.color.white));
                // The replacement forwards menu, key, touch, trackball, generic motion,
                // accessibility and search events to adActivity, leaves the window lifecycle hooks
                // empty, and returns null or false where it provides nothing.
                adActivity.getWindow().setCallback(new Window.Callback() {
                    @Override
                    public boolean onMenuItemSelected(int featureId, @NonNull MenuItem item) {
                        return adActivity.onMenuItemSelected(featureId, item);
                    }

                    @Override
                    public boolean onMenuOpened(int featureId, @NonNull Menu menu) {
                        return adActivity.onMenuOpened(featureId, menu);
                    }

                    @Override
                    public void onPanelClosed(int featureId, @NonNull Menu menu) {
                    }

                    @Override
                    public boolean onCreatePanelMenu(int featureId, @NonNull Menu menu) {
                        return adActivity.onCreatePanelMenu(featureId, menu);
                    }

                    @Override
                    @Nullable
                    public View onCreatePanelView(int featureId) {
                        // No custom panel view is supplied, so the framework uses its default.
                        return null;
                    }

                    @Override
                    public boolean onPreparePanel(int featureId, @Nullable View view, @NonNull Menu menu) {
                        return adActivity.onPreparePanel(featureId, view, menu);
                    }

                    @Override
                    public boolean dispatchKeyEvent(KeyEvent event) {
                        int keyCode = event.getKeyCode();
                        // 屏蔽返回键
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            // Because BACK is consumed here, the ad cannot be closed with the back
                            // button; every other key still reaches adActivity.
                            return true;
                        }
                        return adActivity.dispatchKeyEvent(event);
                    }

                    @Override
                    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
                        return adActivity.dispatchKeyShortcutEvent(event);
                    }

                    @Override
                    public boolean dispatchTouchEvent(MotionEvent event) {
                        return adActivity.dispatchTouchEvent(event);
                    }

                    @Override
                    public boolean dispatchTrackballEvent(MotionEvent event) {
                        return adActivity.dispatchTrackballEvent(event);
                    }

                    @Override
                    public boolean dispatchGenericMotionEvent(MotionEvent event) {
                        return adActivity.dispatchGenericMotionEvent(event);
                    }

                    @Override
                    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
                        return adActivity.dispatchPopulateAccessibilityEvent(event);
                    }

                    @Override
                    public void onContentChanged() {
                    }

                    @Override
                    public void onWindowFocusChanged(boolean hasFocus) {
                    }

                    @Override
                    public void onAttachedToWindow() {
                    }

                    @Override
                    public void onDetachedFromWindow() {
                    }

                    @Override
                    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
                    }

                    @Override
                    @Nullable
                    public ActionMode onWindowStartingActionMode(android.view.ActionMode.Callback callback) {
                        // Null leaves action modes to the system's default handling.
                        return null;
                    }

                    @Override
                    @Nullable
                    public ActionMode onWindowStartingActionMode(android.view.ActionMode.Callback callback, int type) {
                        return null;
                    }

                    @Override
                    public void onActionModeStarted(android.view.ActionMode mode) {
                    }

                    @Override
                    public void onActionModeFinished(android.view.ActionMode mode) {
                    }

                    @Override
                    public boolean onSearchRequested(SearchEvent searchEvent) {
                        return adActivity.onSearchRequested(searchEvent);
                    }

                    @Override
                    public boolean onSearchRequested() {
                        // The search request with no arguments is refused rather than forwarded.
                        return false;
                    }

                });
            }
        });
        // Also set here, not only in onAdShowedFullScreenContent, so a showAd call that arrives
        // before the SDK callback already counts as showing.
        isShowing = true;
        appOpenAd.show(activity);
    }
}
