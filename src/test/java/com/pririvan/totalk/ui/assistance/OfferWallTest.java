package com.pririvan.totalk.ui.assistance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.ads.AdActivity;
import com.pririvan.totalk.R;
import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.testing.Await;
import com.pririvan.totalk.testing.Screens;
import com.tapjoy.Tapjoy;
import com.veldavex.sdk.ui.activity.VeldaVexWallActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import standin.ads.AdStandIn;
import standin.persona.PersonalyServer;

/** The offer-wall screen's tiles open their walls; a tile whose provider never answers gives up after 15 s. */
public class OfferWallTest extends AppTestBase {

    @Test
    public void personaTileOpensTheOfferWallPage() {
        String accountId = Screens.signIn(app);
        OfferWallActivity screen = open();
        screen.findViewById(R.id.persona_img).performClick();

        // The app's own app-open screen may start first; the wall is the one the SDK starts.
        Intent started = Screens.started(screen, ly.persona.sdk.OfferWallActivity.class);
        ly.persona.sdk.OfferWallActivity wall = Robolectric.buildActivity(
                ly.persona.sdk.OfferWallActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String url = shadowOf(webView(wall.getWindow().getDecorView())).getLastLoadedUrl();
        assertTrue(url, url.startsWith(PersonalyServer.start().url() + "/androidwidget/"));
        assertTrue(url, url.contains("pub_click_id=" + accountId));
    }

    /** Pollfish's tile shows the survey it receives; with none to give, the screen says so. */
    @Test
    public void pollfishTileShowsASurveyOrSaysNoneIsAvailable() {
        Screens.signIn(app);
        OfferWallActivity screen = open();
        screen.findViewById(R.id.pollfish_img).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = Screens.started(screen, AdActivity.class);
        assertNotNull(started);
        assertEquals(AdActivity.class.getName(), started.getComponent().getClassName());

        AdStandIn.fill = false;
        screen.findViewById(R.id.pollfish_img).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Survey Not Available", ShadowToast.getTextOfLatestToast());
    }

    /** Tapjoy's tile connects the SDK once and shows its wall; a wall with no content says so. */
    @Test
    public void tapjoyTileConnectsOnceAndShowsItsWall() {
        Screens.signIn(app);
        OfferWallActivity screen = open();
        screen.findViewById(R.id.tapjoy_img).performClick();
        Await.idle();
        assertTrue(Tapjoy.isConnected());
        assertEquals(AdActivity.class.getName(), Screens.started(screen, AdActivity.class).getComponent().getClassName());

        // connected now: only the user id is set before the wall is asked for
        AdStandIn.fill = false;
        screen.findViewById(R.id.tapjoy_img).performClick();
        Await.idle();
        assertEquals("Connect Failure", ShadowToast.getTextOfLatestToast());
        assertNull(lastStarted(AdActivity.class));
    }

    /**
     * ayeT's tile opens its wall once the user's balance is known, and that answer stops the screen's
     * 15 s timeout; AdGem's tile starts nothing (its initializer is empty), so the screen gives up
     * after 15 s; BitLabs' tile opens its wall at once.
     */
    @Test
    public void ayetAdGemAndBitlabsTiles() {
        Screens.signIn(app);
        TestScheduler clock = timerClock();
        OfferWallActivity screen = open();
        screen.findViewById(R.id.ayetstudios_img).performClick();
        Await.idle();
        assertEquals(AdActivity.class.getName(), Screens.started(screen, AdActivity.class).getComponent().getClassName());
        clock.advanceTimeBy(15, TimeUnit.SECONDS);
        Await.idle();
        assertNull(ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.adgem_img).performClick();
        Await.idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        clock.advanceTimeBy(15, TimeUnit.SECONDS);
        Await.idle();
        assertEquals(app.getString(R.string.net_timeout), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        screen.findViewById(R.id.bitlabs_img).performClick();
        Await.idle();
        assertEquals(AdActivity.class.getName(), Screens.started(screen, AdActivity.class).getComponent().getClassName());
    }

    /** The clock of the screen's 15 s timeout (an RxJava timer on the computation scheduler). */
    private static TestScheduler timerClock() {
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        return clock;
    }

    @After
    public void fillAndRealTimersAgain() {
        AdStandIn.fill = true;
        RxJavaPlugins.reset();
    }

    private OfferWallActivity open() {
        return Robolectric.buildActivity(OfferWallActivity.class, new Intent(app, OfferWallActivity.class)).setup().get();
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void veldaVexTileOpensItsWall() {
        Screens.signIn(app);
        OfferWallActivity screen = open();
        screen.findViewById(R.id.veldavex_img).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Intent started = Screens.started(screen, VeldaVexWallActivity.class);
        assertNotNull(started);
        assertEquals(VeldaVexWallActivity.class.getName(), started.getComponent().getClassName());
        VeldaVexWallActivity wall = Robolectric.buildActivity(VeldaVexWallActivity.class, started).setup().get();
        assertEquals(app.getString(com.veldavex.sdk.R.string.veldavex_wall_no_offers),
                ((TextView) wall.findViewById(com.veldavex.sdk.R.id.veldavex_wall_message)).getText().toString());
    }
}
