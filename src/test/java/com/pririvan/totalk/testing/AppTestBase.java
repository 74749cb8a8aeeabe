package com.pririvan.totalk.testing;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.backend.BackendServer;

/**
 * Base of the app's tests: starts the stand-in servers on loopback, points the app's settings at
 * them and sets the device up as a plain phone.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    protected BackendServer backend;

    @Before
    public void setUpStandIns() {
        app = RuntimeEnvironment.getApplication();
        backend = BackendServer.start();
        app.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit()
                .putString("app_domain", backend.url())
                .putString("push_domain", backend.url())
                .commit();
        PlainPhone.setUp(app);
    }
}
