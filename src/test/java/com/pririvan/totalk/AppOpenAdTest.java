package com.pririvan.totalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.ads.AdActivity;
import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.ui.ad.EmptyActivity;
import com.pririvan.totalk.ui.main.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.ads.AdStandIn;

/**
 * App-open ads: the main screen loads the AdMob app-open ad; once it is loaded the app opens
 * EmptyActivity, which shows it over the main screen and closes with it. With no AdMob ad, the
 * AppLovin app-open ad shows instead.
 */
public class AppOpenAdTest extends AppTestBase {

    @Test
    public void loadedAppOpenAdShowsThroughEmptyActivity() {
        Screens.signIn(app);
        AdApplication application = (AdApplication) app;
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        Screens.until(() -> application.admobAppOpenAdManager.isAdAvailable());

        showThroughEmptyActivity(application);
    }

    /**
     * Each return to the foreground (the main screen stopped and started again) with the ad loaded
     * starts EmptyActivity, 30 ms later on the main looper (so a wait must move the looper's
     * clock); on the short-video tab none starts (MainActivity.mLastFgIndex 2).
     */
    @Test
    public void returnToTheForegroundStartsEmptyActivityButOnTheVideoTab() {
        Screens.signIn(app);
        AdApplication application = (AdApplication) app;
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        // AppLovin's first load may start EmptyActivity too: both loaded before the returns are counted
        Screens.until(() -> application.admobAppOpenAdManager.isAdAvailable() && application.applovinAppOpenAdManager.isAdAvailable());
        for (int i = 0; i < 2; i++) {
            assertNotNull(returnToForeground(main));
        }
        main.get().findViewById(R.id.tab_main_video).performClick();
        assertNull(returnToForeground(main));
    }

    /** Stops the main screen and starts it again; the EmptyActivity started within 100 ms, or null. */
    private Intent returnToForeground(ActivityController<MainActivity> main) {
        lastStarted(EmptyActivity.class);
        main.pause().stop();
        main.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return lastStarted(EmptyActivity.class);
    }

    @Test
    public void withoutAnAdmobAdTheApplovinAdShows() {
        Screens.signIn(app);
        AdApplication application = (AdApplication) app;
        // the load on return to the foreground: AdMob asks at once and gets no ad, AppLovin asks
        // once its SDK is initialised
        AdStandIn.fill = false;
        application.loadAppOpen();
        AdStandIn.fill = true;
        Screens.until(() -> application.applovinAppOpenAdManager.isAdAvailable());
        assertFalse(application.admobAppOpenAdManager.isAdAvailable());

        showThroughEmptyActivity(application);
        assertFalse(application.applovinAppOpenAdManager.isAdAvailable());
    }

    /** EmptyActivity stays open only for an ad that shows; with none ready, both managers must report a skip. */
    @Test
    public void appOpenAdThatIsNotReadyIsReportedSkipped() {
        AdApplication application = (AdApplication) app;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> results = new ArrayList<>();
        AdApplication.OnShowAdCompleteListener listener = new AdApplication.OnShowAdCompleteListener() {
            @Override
            public void onAdSkipped() {
                results.add("skipped");
            }

            @Override
            public void onAdShown() {
                results.add("shown");
            }
        };
        application.applovinAppOpenAdManager.showAdIfAvailable(activity, listener);
        application.admobAppOpenAdManager.showAd(activity, listener);
        assertEquals(Arrays.asList("skipped", "skipped"), results);
    }

    @After
    public void fillAgain() {
        AdStandIn.fill = true;
    }

    /** Opens EmptyActivity as the app does, which shows the loaded app-open ad and closes with it. */
    private void showThroughEmptyActivity(AdApplication application) {
        EmptyActivity.start(false);
        EmptyActivity host = Robolectric.buildActivity(EmptyActivity.class, Screens.started(app, EmptyActivity.class)).setup().get();

        ActivityController<AdActivity> shown = Robolectric.buildActivity(AdActivity.class, Screens.started(host, AdActivity.class)).setup();
        assertTrue(application.isShowing());
        shown.pause().stop().destroy();
        Screens.until(host::isFinishing);
    }
}
