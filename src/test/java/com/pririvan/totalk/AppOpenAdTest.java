package com.pririvan.totalk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gms.ads.AdActivity;
import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.ui.ad.EmptyActivity;
import com.pririvan.totalk.ui.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * App-open ads: the main screen loads the AdMob app-open ad; once it is loaded the app opens
 * EmptyActivity, which shows it over the main screen and closes with it.
 */
public class AppOpenAdTest extends AppTestBase {

    @Test
    public void loadedAppOpenAdShowsThroughEmptyActivity() {
        Screens.signIn(app);
        AdApplication application = (AdApplication) app;
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        Screens.until(() -> application.admobAppOpenAdManager.isAdAvailable());

        EmptyActivity.start(false);
        Intent[] empty = new Intent[1];
        Screens.until(() -> (empty[0] = shadowOf(app).getNextStartedActivity()) != null
                && empty[0].getComponent().getClassName().equals(EmptyActivity.class.getName()));
        EmptyActivity host = Robolectric.buildActivity(EmptyActivity.class, empty[0]).setup().get();

        Intent[] ad = new Intent[1];
        Screens.until(() -> (ad[0] = shadowOf(host).getNextStartedActivity()) != null
                && ad[0].getComponent().getClassName().equals(AdActivity.class.getName()));
        assertTrue(application.isShowing());
        ActivityController<AdActivity> shown = Robolectric.buildActivity(AdActivity.class, ad[0]).setup();
        shown.pause().stop().destroy();
        Screens.until(host::isFinishing);
    }
}
