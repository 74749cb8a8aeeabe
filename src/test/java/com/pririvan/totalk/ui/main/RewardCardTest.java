package com.pririvan.totalk.ui.main;

import android.content.Intent;
import android.widget.Button;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.ads.AdActivity;
import com.pririvan.tkmob.AdServerTestBase;
import com.pririvan.totalk.R;
import com.pririvan.totalk.testing.Screens;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The points tab's reward card over the ad-mediation stand-in's own placement table. A class of
 * its own (a JVM of its own): the ad layer's state in the process (MobTokenFetcher's token fetch,
 * RewardAd's source fetch) outlives a test, as the harness does not reset it.
 */
public class RewardCardTest extends AdServerTestBase {

    /** The card loads the rewarded ad; an ad watched to its end is reported and counted. */
    @Test
    public void rewardCardLoadsTheAdAndAWatchedAdCounts() {
        String accountId = signInWithBackendAccount();
        JSONObject state = new JSONObject();
        state.put("claimable", new JSONArray());
        backend.store().table("task").put(accountId, state);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        main.findViewById(R.id.tab_main_free_pt).performClick();
        Screens.until(() -> main.findViewById(R.id.reward_task_layout) != null
                && main.getString(R.string.watch_now).contentEquals(watchButton(main).getText()) && watchButton(main).isEnabled());
        watchButton(main).performClick();
        Robolectric.buildActivity(AdActivity.class, Screens.started(main, AdActivity.class)).setup().pause().stop().destroy();
        Screens.until(() -> state.getIntValue("rewardAdTimes") == 1);
    }

    private static Button watchButton(MainActivity main) {
        return main.findViewById(R.id.reward_task_layout).findViewById(R.id.go_btn);
    }
}
