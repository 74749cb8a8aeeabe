/*
 * Signs in, creates and logs into a chat account for the signed-in id, and loads an interstitial.
 * It then runs InterstitialHandler's timer for 60 s of looper time twice. With the ad ready, the
 * conversation keyed by AdConstants.TYPE_INTERSTITIAL must exist with last message id
 * "interstitial"; after release it must be gone.
 */
package com.pririvan.totalk.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.pririvan.tkmob.AdServerTestBase;
import com.pririvan.tkmob.TkInterstitialAd;
import com.pririvan.totalk.testing.Screens;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Locale;

/**
 * The main screen's interstitial timer: each tick puts the "interstitial" row into the chat list
 * while an interstitial can show, and takes it out when none can.
 */
public class InterstitialRowTest extends AdServerTestBase {

    @Test
    public void timerKeepsTheInterstitialRowOnlyWhileAnAdCanShow() throws Exception {
        // The chat id is the account in lower case. Locale.ROOT keeps the result independent of
        // the device locale, for example the Turkish dotless i.
        String me = Screens.signIn(app).toLowerCase(Locale.ROOT);
        EMClient.getInstance().createAccount(me, "IM_PASSWORD_PLACEHOLDER");
        EMClient.getInstance().login(me, "IM_PASSWORD_PLACEHOLDER", null);
        // Lets work the login posted to the main looper finish before the ad steps start.
        shadowOf(Looper.getMainLooper()).idle();
        connect("row-test-token");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TkInterstitialAd.getInstance().requestAd(activity);
        waitFor(TkInterstitialAd.getInstance()::isReady);

        InterstitialHandler timer = new InterstitialHandler();
        timer.scheduleInterstitial();
        // Sixty seconds of looper time has to cover at least one tick; the tick interval is set
        // inside InterstitialHandler.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        EMConversation row = EMClient.getInstance().chatManager().getConversation(AdConstants.TYPE_INTERSTITIAL);
        assertNotNull(row);
        assertEquals("interstitial", row.getLastMessage().getMsgId());

        // After release no interstitial is ready, so the next tick must take the row out.
        TkInterstitialAd.getInstance().release();
        timer.scheduleInterstitial();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertNull(EMClient.getInstance().chatManager().getConversation(AdConstants.TYPE_INTERSTITIAL));
        // Stops the timer so its ticks do not keep running after the test.
        timer.cancelInterstitial();
    }
}
