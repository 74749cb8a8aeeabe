package com.pririvan.totalk.ad;

import android.content.Intent;

import com.pririvan.tkmob.AdServerTestBase;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.ui.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The main screen asks the ad layer for sources; with no token yet the layer asks MobTokenFetcher,
 * which fetches one from /account/fetchMobToken and connects to the ad-mediation server with it.
 */
public class MobTokenTest extends AdServerTestBase {

    @Test
    public void mainScreenFetchesTheTokenAndConnects() {
        String accountId = signInWithBackendAccount();
        int before = adServer.openConnections();

        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();

        Screens.until(() -> backend.store().table("mob_tokens").containsKey(accountId));
        Screens.until(() -> adServer.openConnections() == before + 1);
    }
}
