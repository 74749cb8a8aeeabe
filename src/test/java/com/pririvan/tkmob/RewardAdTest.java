/*
 * Exercises the shared RewardAd holder after connecting: it fetches sources, shows and closes the
 * ad activity, and checks the close callback's flags against the server's reports. Another test
 * checks that readiness checks made before any source list has arrived lead to only one source
 * fetch. The last checks that TkMobUtils.filterAdSources drops some networks when the birthday is
 * under thirteen years back, and none for an adult.
 */
package com.pririvan.tkmob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.ads.AdActivity;
import com.pririvan.tkmob.core.util.TkMobUtils;
import com.pririvan.tkmob.vo.AdSourceVO;
import com.pririvan.totalk.testing.Screens;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import standin.adserver.AdServer;

/**
 * The rewarded job over the ad-mediation server stand-in: sources come from the server, the ad is
 * shown and closed, and the reward counts once the server confirms the watch.
 */
public class RewardAdTest extends AdServerTestBase {

    @Test
    public void watchedRewardIsConfirmedByTheServer() throws Exception {
        connect("reward-test-token");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RewardAd rewardAd = RewardAd.getInstance();
        rewardAd.fetchAdSource(activity);
        waitFor(() -> rewardAd.canShow(activity));

        // closed holds isReward, then confirmed, from the close callback. calls lets the wait know
        // the callback ran.
        boolean[] closed = new boolean[2];
        List<Boolean> calls = new ArrayList<>();
        assertTrue(rewardAd.showAd(activity, (isReward, confirmed) -> {
            closed[0] = isReward;
            closed[1] = confirmed;
            calls.add(isReward);
        }));
        // Runs the posted main-looper tasks, so the ad activity's start is recorded before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Intent shown = Screens.started(activity, AdActivity.class);
        assertNotNull(shown);
        assertEquals(AdActivity.class.getName(), shown.getComponent().getClassName());
        // Builds the started ad activity from its intent and takes it through pause, stop and
        // destroy to close it. The callback is awaited after that.
        ActivityController<AdActivity> ad = Robolectric.buildActivity(AdActivity.class, shown).setup();
        ad.pause().stop().destroy();

        waitFor(() -> !calls.isEmpty());
        assertTrue("rewarded", closed[0]);
        assertTrue("confirmed by the server", closed[1]);
        boolean watched = false;
        // A watched report for the reward placement must be among those the server recorded.
        for (JSONObject report : adServer.reports()) {
            if ("watched".equals(report.getString("type")) && "reward".equals(report.getString("placement"))) watched = true;
        }
        assertTrue(watched);
    }

    /** Screens ask canShow on each check; before the source list arrives they must share one fetch. */
    @Test
    public void repeatedReadinessChecksShareOneSourceFetch() throws Exception {
        connect("reward-repeat-token");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RewardAd rewardAd = RewardAd.getInstance();
        // Baseline of server actions, so that actions from connect are left out of the count.
        int before = adServer.actions().size();
        for (int i = 0; i < 3; i++) {
            // Three checks in a row before any source list has arrived. The count below shows they
            // led to only one fetch.
            rewardAd.canShow(activity);
        }
        waitFor(() -> rewardAd.canShow(activity));
        // Counts only the actions since the baseline. ad/fetchInterstitialSource is the fetch the
        // reward holder makes.
        long fetches = adServer.actions().subList(before, adServer.actions().size()).stream()
                .filter("ad/fetchInterstitialSource"::equals).count();
        assertEquals(1, fetches);
    }

    @Test
    public void underThirteenKeepsOnlyTheAllowedNetworks() {
        List<AdSourceVO> list = new ArrayList<>();
        for (String name : new String[]{"applovin", "mintegral", "facebook", "admob", "startapp"}) {
            AdSourceVO vo = new AdSourceVO();
            vo.setAdSource(name);
            list.add(vo);
        }
        // A birthday 10 × 365 days back, leap days ignored, puts the user under thirteen.
        TkMobManager.getInstance().setBirthday(new java.text.SimpleDateFormat("yyyy-MM-dd")
                .format(new java.util.Date(System.currentTimeMillis() - 10L * 365 * 24 * 3600 * 1000)));
        TkMobUtils.filterAdSources(list);
        List<String> kept = new ArrayList<>();
        for (AdSourceVO vo : list) kept.add(vo.getAdSource());
        // Under thirteen the filter removes entries from the list itself and keeps the remaining
        // order: two of the five names are dropped.
        assertEquals(java.util.Arrays.asList("mintegral", "facebook", "admob"), kept);

        // An adult birthday: the same filter now keeps a name it dropped above.
        TkMobManager.getInstance().setBirthday("1990-01-01");
        List<AdSourceVO> adult = new ArrayList<>();
        AdSourceVO vo = new AdSourceVO();
        vo.setAdSource("applovin");
        adult.add(vo);
        TkMobUtils.filterAdSources(adult);
        assertEquals(1, adult.size());
    }
}
