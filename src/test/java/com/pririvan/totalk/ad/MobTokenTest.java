package com.pririvan.totalk.ad;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.pririvan.tkmob.TkMobManager;
import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.ui.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.adserver.AdServer;

/**
 * The main screen asks the ad layer for sources; with no token yet the layer asks MobTokenFetcher,
 * which fetches one from /account/fetchMobToken and connects to the ad-mediation server with it.
 */
public class MobTokenTest extends AppTestBase {

    @Test
    public void mainScreenFetchesTheTokenAndConnects() {
        String accountId = Screens.signIn(app);
        JSONObject account = new JSONObject();
        account.put("accountId", accountId);
        backend.store().accounts().put(accountId, account);
        TkMobManager.getInstance().reset();
        AdServer adServer = AdServer.start();
        int before = adServer.openConnections();

        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();

        Screens.until(() -> backend.store().table("mob_tokens").containsKey(accountId));
        Screens.until(() -> adServer.openConnections() == before + 1);
    }
}
