package com.pririvan.tkmob;

import AdListenerHolder.MobTokenListener;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.pririvan.tkmob.core.AdSdkConfig;
import com.pririvan.totalk.cfg.CommonConfig;
import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.testing.Await;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.ui.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import standin.adserver.AdServer;
import standin.ads.AdStandIn;

/**
 * Base of the ad tests: points the SDK at the ad-mediation server stand-in and drops any earlier
 * connection, so each test connects afresh.
 */
public abstract class AdServerTestBase extends AppTestBase {

    protected AdServer adServer;

    @Before
    public void startAdServer() throws InterruptedException {
        adServer = AdServer.start();
        AdSdkConfig.setFetchUrl(adServer.fetchUrl());
        TkMobManager.getInstance().reset();
        // The closed connection's callbacks run before the test connects again.
        waitFor(() -> adServer.openConnections() == 0);
    }

    @After
    public void fillAgain() {
        AdStandIn.fill = true;
    }

    /** Signs in (Screens.signIn) as an account that the backend stand-in holds; returns its id. */
    protected String signInWithBackendAccount() {
        String accountId = Screens.signIn(app);
        JSONObject account = new JSONObject();
        account.put("accountId", accountId);
        backend.store().accounts().put(accountId, account);
        return accountId;
    }

    /** Opens the main screen and waits until it learned the ad unit of the server's "launcher_native" placement. */
    protected void mainScreenLearnsTheLauncherUnit() {
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        Await.until(() -> !CommonConfig.getInstance().getNativeId().isEmpty());
    }

    /**
     * Connects with a token the server accepts, as MobTokenFetcher does after /account/fetchMobToken,
     * and waits until the app's side of the socket is open (the SDK's onConnected, which
     * MobTokenFetcher's listener hears): a request made before is queued and sent 200 ms later.
     */
    protected void connect(String token) throws InterruptedException {
        boolean[] open = new boolean[1];
        TkMobManager.getInstance().setSdkListener(new MobTokenListener() {
            @Override
            public void onConnected() {
                open[0] = true;
            }

            @Override
            public void onDisconnected() {
            }

            @Override
            public void onTokenError() {
            }
        });
        AdServer.acceptToken(token);
        TkMobManager.getInstance().setCredentials("test-app", token);
        waitFor(() -> open[0]);
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        Await.until(condition);
    }
}
