/*
 * Loads one interstitial from the ad server, then calls InterstitialAd.showInterstitialIfEligible
 * over and over under three account states set through AppConfig. A show counts as an AdActivity
 * start. The VIP and two-number states get 20 tries each; the plain account gets 60, since its
 * gate is random.
 */
package com.pririvan.totalk.ad;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.ads.AdActivity;
import com.hyphenate.easeui.vo.MyPhoneNumberVO;
import com.pririvan.tkmob.AdServerTestBase;
import com.pririvan.tkmob.TkInterstitialAd;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.testing.Screens;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * InterstitialAd's gates on a loaded interstitial: a VIP or an account with a second number never
 * sees it; a plain account passes the random half-gate within a few tries.
 */
public class InterstitialEligibilityTest extends AdServerTestBase {

    @Test
    public void vipAndSecondNumberNeverSeeTheInterstitial() throws Exception {
        Screens.signIn(app);
        connect("eligibility-test-token");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TkInterstitialAd.getInstance().requestAd(activity);
        waitFor(TkInterstitialAd.getInstance()::isReady);

        AppConfig.getInstance().setVipInfo("{\"vip\":\"Y\"}");
        // VIP info is a JSON string whose "vip" field is "Y". If only the half-gate applied, 20
        // misses in a row would have a chance of 0.5^20, about one in a million.
        assertNull(shownAfter(activity, 20));

        // Clearing VIP first leaves only the number gate. Two entries in the phone number list
        // count as a second number.
        AppConfig.getInstance().setVipInfo("");
        AppConfig.getInstance().setMyPhoneNumbers(numbers("12025550143", "12025550144"));
        assertNull(shownAfter(activity, 20));

        // With one number only the random gate is left. Sixty tries all missing has a chance of
        // 2^-60.
        AppConfig.getInstance().setMyPhoneNumbers(numbers("12025550143"));
        Intent shown = shownAfter(activity, 60);
        org.junit.Assert.assertEquals(AdActivity.class.getName(), shown.getComponent().getClassName());
    }

    /** The first interstitial screen started while asking up to the given number of times, or null. */
    private Intent shownAfter(Activity activity, int tries) {
        for (int i = 0; i < tries; i++) {
            InterstitialAd.showInterstitialIfEligible(activity);
            // Runs any show posted to the main looper before checking for an AdActivity start. A
            // start ends the tries early.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = lastStarted(AdActivity.class);
            if (started != null) return started;
        }
        return null;
    }

    private static List<MyPhoneNumberVO> numbers(String... values) {
        List<MyPhoneNumberVO> list = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            MyPhoneNumberVO vo = new MyPhoneNumberVO();
            vo.setNumber(values[i]);
            // Indices follow list order, and only the first entry is marked as the default.
            vo.setIndex(i);
            vo.setDefault(i == 0);
            list.add(vo);
        }
        return list;
    }
}
