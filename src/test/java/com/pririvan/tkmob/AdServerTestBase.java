package com.pririvan.tkmob;

import com.alibaba.fastjson.JSONObject;
import com.pririvan.tkmob.core.AdSdkConfig;
import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.testing.Await;
import com.pririvan.totalk.testing.Screens;

import org.junit.After;
import org.junit.Before;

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

    /** Connects with a token the server accepts, as MobTokenFetcher does after /account/fetchMobToken. */
    protected void connect(String token) throws InterruptedException {
        AdServer.acceptToken(token);
        TkMobManager.getInstance().setCredentials("test-app", token);
        waitFor(() -> adServer.openConnections() == 1);
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        Await.until(condition);
    }
}
