package com.pririvan.tkmob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import AdListenerHolder.BannerAdCallback;

import com.pririvan.tkmob.core.AdSdkConfig;
import com.pririvan.tkmob.core.TkMobProvider;
import com.pririvan.totalk.testing.AppTestBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.adserver.AdServer;
import standin.ads.AdStandIn;

/**
 * The banner job over the ad-mediation server stand-in: the server's first source fills the
 * banner; when no network fills, each source is tried in turn before the screen hears of the
 * failure. The Application is the plain one while App is not in the build yet.
 */
@Config(application = Application.class)
public class BannerAdTest extends AppTestBase {

    @Before
    public void connectAdServer() {
        // Robolectric does not create the manifest's providers; the device does.
        if (TkMobProvider.get() == null) Robolectric.setupContentProvider(TkMobProvider.class);
        AdServer adServer = AdServer.start();
        AdSdkConfig.setFetchUrl(adServer.fetchUrl());
        AdServer.acceptToken("banner-test-token");
        TkMobManager.getInstance().setCredentials("banner-test-app", "banner-test-token");
    }

    @After
    public void fillAgain() {
        AdStandIn.fill = true;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Test
    public void bannerFromTheFirstSourceShowsThePlaceholder() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<View> banners = new ArrayList<>();
        List<String> sources = new ArrayList<>();
        BannerAd.getInstance().requestBanner(activity, new BannerAdCallback() {
            @Override
            public void onAdLoaded(View adView, String source) {
                banners.add(adView);
                sources.add(source);
            }
        });
        waitFor(() -> !banners.isEmpty());
        assertEquals("admob", sources.get(0));
        View creative = ((ViewGroup) banners.get(0)).getChildAt(0);
        assertEquals("AdMob ad", ((TextView) creative).getText().toString());
    }

    @Test
    public void withNoFillEverySourceIsTriedBeforeTheFailureIsTold() throws Exception {
        AdStandIn.fill = false;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> failed = new ArrayList<>();
        BannerAd.getInstance().requestBanner(activity, new BannerAdCallback() {
            @Override
            public void onAdLoadFailed(String source, String error) {
                failed.add(source);
            }
        });
        waitFor(() -> !failed.isEmpty());
        assertEquals("applovin", failed.get(failed.size() - 1));
    }
}
