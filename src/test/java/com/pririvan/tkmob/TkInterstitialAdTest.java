/*
 * Drives the TkInterstitialAd singleton through load, show and close against the ad server that
 * AdServerTestBase sets up. Each case connects with a token, calls requestAd on a fresh
 * Robolectric activity, polls isReady, and then shows the ad and finishes the AdActivity it
 * starts. The fallback case sends no token and releases the singleton first, then moves the looper
 * clock by hand.
 */
package com.pririvan.tkmob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.ads.AdActivity;
import com.pririvan.totalk.testing.Await;
import com.pririvan.totalk.testing.Screens;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import standin.adserver.AdServer;

/**
 * The interstitial job over the ad-mediation server stand-in, and its fallback to the default AdMob
 * unit when the server gives no sources within 5 s.
 */
public class TkInterstitialAdTest extends AdServerTestBase {

    @Test
    public void interstitialFromTheServerShowsAndCloses() throws Exception {
        // A shown and closed ad is spent, so the same instance must report not ready until another
        // load.
        TkInterstitialAd interstitial = showAndClose("interstitial-test-token");
        assertFalse(interstitial.isReady());
        // The display report may arrive after the close, so the server's reports are polled until
        // one has type "display" and placement "interstitial". Any other reports are ignored.
        waitFor(() -> {
            for (JSONObject report : adServer.reports()) {
                if ("display".equals(report.getString("type")) && "interstitial".equals(report.getString("placement"))) return true;
            }
            return false;
        });
    }

    @Test
    public void closedAppnextInterstitialIsNoLongerReady() throws Exception {
        // Replaces the interstitial placement with a single "appnext" source whose two middle
        // fields are empty, so the load has to go through that source.
        adServer.placement("interstitial", AdServer.source("appnext", "", "", "standin-interstitial"));
        assertFalse(showAndClose("appnext-interstitial-test-token").isReady());
    }

    /** A screen may ask for readiness at any time, so also between the steps of a load. */
    @Test
    public void facebookInterstitialKeepsLoadingWhileItsReadinessIsAsked() throws Exception {
        adServer.placement("interstitial", AdServer.source("facebook", "", "", "standin_interstitial"));
        connect("facebook-interstitial-test-token");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TkInterstitialAd interstitial = TkInterstitialAd.getInstance();
        interstitial.requestAd(activity);
        // Each poll runs at most one main-looper task rather than idling the looper. That way
        // isReady is asked between the separate steps of the load, and a load that broke when
        // asked mid-way would never turn ready.
        Await.until(interstitial::isReady, () -> {
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            if (!looper.isIdle()) looper.runOneTask();
        });
        assertTrue(interstitial.showAd(activity));
    }

    /** Connects with the token, loads the server's interstitial, shows it and closes it. */
    private TkInterstitialAd showAndClose(String token) throws Exception {
        connect(token);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TkInterstitialAd interstitial = TkInterstitialAd.getInstance();
        // A one-element array, because the lambda may only capture an effectively final variable
        // but has to flip the flag.
        boolean[] closed = new boolean[1];
        interstitial.setCallback(() -> closed[0] = true);
        interstitial.requestAd(activity);
        waitFor(interstitial::isReady);

        assertTrue(interstitial.showAd(activity));
        // Runs the work that showAd posted, so the AdActivity start is recorded before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Intent shown = Screens.started(activity, AdActivity.class);
        assertNotNull(shown);
        assertEquals(AdActivity.class.getName(), shown.getComponent().getClassName());
        // Destroying the started AdActivity plays the user closing the ad. The callback set
        // earlier is then awaited.
        Robolectric.buildActivity(AdActivity.class, shown).setup().pause().stop().destroy();
        waitFor(() -> closed[0]);
        return interstitial;
    }

    @Test
    public void noSourcesWithinFiveSecondsFallsBackToAdmob() {
        // No token: the request waits for a connection that never comes.
        TkInterstitialAd.getInstance().release();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TkInterstitialAd interstitial = TkInterstitialAd.getInstance();
        interstitial.requestAd(activity);
        // With no token, 4.9 s of looper time is still short of the 5 s limit, so nothing may be
        // ready yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertFalse(interstitial.isReady());
        // Another 200 ms brings the clock to 5.1 s, past the limit. The idle that follows runs
        // whatever was posted with no delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(interstitial.isReady());
    }
}
