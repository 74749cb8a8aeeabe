package com.pririvan.totalk.testing;

import android.app.Application;
import android.content.Context;

import com.beltanex.sdk.engine.SdkConfig;
import com.pririvan.tkmob.core.AdSdkConfig;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ly.persona.sdk.Endpoint;

import standin.adserver.AdServer;
import standin.backend.BackendServer;
import standin.callsdk.CallSdkServer;
import standin.content.ContentServer;
import standin.persona.PersonalyServer;

/**
 * Base of the app's tests: starts the stand-in servers on loopback, points the app's settings at
 * them and sets the device up as a plain phone.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    protected BackendServer backend;

    @Before
    public void setUpStandIns() throws ReflectiveOperationException {
        app = RuntimeEnvironment.getApplication();
        ShadowAppComponentFactory.createDeferredReceivers(app);
        backend = BackendServer.start();
        String content = ContentServer.start().url();
        app.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit()
                .putString("app_domain", backend.url())
                .putString("push_domain", backend.url())
                .putString("news_domain", content)
                .putString("openai_domain", content)
                .putString("video_domain", content)
                .commit();
        AdSdkConfig.setFetchUrl(AdServer.start().fetchUrl());
        SdkConfig.configAddress = CallSdkServer.start().url();
        String persona = PersonalyServer.start().url();
        Endpoint.PROD.setUrl(persona + "/api");
        Endpoint.PERSONA.setUrl(persona);
        PlainPhone.setUp(app);
    }
}
