package com.pririvan.tkmob;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.pririvan.tkmob.core.AdSdkConfig;
import com.pririvan.tkmob.core.TkMobProvider;
import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.testing.Screens;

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
        // Robolectric does not create the manifest's providers; the device does.
        if (TkMobProvider.get() == null) Robolectric.setupContentProvider(TkMobProvider.class);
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

    /** Connects with a token the server accepts, as MobTokenFetcher does after /account/fetchMobToken. */
    protected void connect(String token) throws InterruptedException {
        AdServer.acceptToken(token);
        TkMobManager.getInstance().setCredentials("test-app", token);
        waitFor(() -> adServer.openConnections() == 1);
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
