package com.pririvan.totalk.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.beltanex.base.FYSipManager;
import com.beltanex.sdk.FYRtcEngine;
import com.beltanex.sdk.engine.SdkConfig;
import com.pririvan.tkmob.RewardAd;
import com.pririvan.tkmob.core.AdSdkConfig;
import com.pririvan.totalk.AppLifecycleManager;
import com.pririvan.totalk.ad.MobTokenFetcher;
import com.pririvan.totalk.chat.common.livedatas.LiveDataBus;
import com.pririvan.totalk.database.MessageStore;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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
    public void setUpStandIns() throws ReflectiveOperationException, PackageManager.NameNotFoundException {
        app = RuntimeEnvironment.getApplication();
        ShadowAppComponentFactory.createDeferredReceivers(app);
        // a phone runs the app in the process named after its package (WorkManager runs its work
        // only there); Robolectric leaves the name unset
        app.getApplicationInfo().processName = app.getPackageName();
        // a phone creates the manifest's providers (WorkManager's start-up, the ad layer's) with
        // the app; Robolectric does not
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(
                    Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
        backend = BackendServer.start();
        String content = ContentServer.start().url();
        // kept where the app's log-out (AppConfig.clearAll) does not clear them
        app.getSharedPreferences("common_config", Context.MODE_PRIVATE).edit()
                .putString("app_domain", backend.url())
                .putString("push_domain", backend.url())
                .putString("secondary_domain", backend.url())
                .putString("number_domain", backend.url())
                .putString("news_domain", content)
                .putString("openai_domain", content)
                .putString("video_domain", content)
                .putString("video_link_domain", content)
                .commit();
        AdSdkConfig.setFetchUrl(AdServer.start().fetchUrl());
        SdkConfig.configAddress = CallSdkServer.start().url();
        String persona = PersonalyServer.start().url();
        Endpoint.PROD.setUrl(persona + "/api");
        Endpoint.PERSONA.setUrl(persona);
        PlainPhone.setUp(app);
        startAsANewProcess();
    }

    /**
     * What the sandbox keeps from an earlier test in this class loader and a new process starts
     * without: AppLifecycleManager's counts and screens (its holder is final), RewardAd's loading
     * (a source fetch that the earlier test's reset cancelled gets no answer), a token fetch still
     * in flight (MobTokenFetcher), the local
     * broadcast receivers of earlier screens, the chat event bus's channels (a post that an earlier
     * test's looper never ran holds back every later one), the message store's database, a busy
     * phone line and the calling engine.
     */
    private static void startAsANewProcess() throws ReflectiveOperationException {
        AppLifecycleManager lifecycle = AppLifecycleManager.getInstance();
        Constructor<AppLifecycleManager> make = AppLifecycleManager.class.getDeclaredConstructor();
        make.setAccessible(true);
        AppLifecycleManager fresh = make.newInstance();
        for (Field field : AppLifecycleManager.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(lifecycle, field.get(fresh));
            }
        }
        lifecycle.getActivityStack().clear();
        Field loading = RewardAd.class.getDeclaredField("loading");
        loading.setAccessible(true);
        loading.set(RewardAd.getInstance(), false);
        Field fetching = MobTokenFetcher.class.getDeclaredField("isFetchingToken");
        fetching.setAccessible(true);
        fetching.set(null, false);
        for (Field field : LocalBroadcastManager.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == LocalBroadcastManager.class) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        Field channels = LiveDataBus.class.getDeclaredField("channels");
        channels.setAccessible(true);
        ((Map<?, ?>) channels.get(LiveDataBus.getInstance())).clear();
        Field database = MessageStore.class.getDeclaredField("database");
        database.setAccessible(true);
        database.set(null, null);
        FYSipManager.setPhoneIdle(true);
        FYRtcEngine.destroy();
    }

    /**
     * The latest intent that started the given screen, or null; other screens started meanwhile
     * (such as the app-open ad on return to the foreground) are passed over.
     */
    protected Intent lastStarted(Class<?> screen) {
        Intent found = null;
        for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                found = next;
            }
        }
        return found;
    }

    /**
     * A phone starts each run in a new process; Robolectric keeps one class loader for all tests.
     * So after each test the app's singletons (static fields holding an instance of their own
     * class, in the classes loaded so far) are cleared, and Picasso's, which App.onCreate sets and
     * which may be set only once per process.
     */
    @After
    public void clearProcessSingletons() throws Exception {
        ClassLoader loader = getClass().getClassLoader();
        Method findLoaded = ClassLoader.class.getDeclaredMethod("findLoadedClass", String.class);
        findLoaded.setAccessible(true);
        Path classes = Paths.get("target/classes");
        for (String top : new String[]{"com/pririvan", "com/hyphenate", "com/beltanex"}) {
            if (!Files.isDirectory(classes.resolve(top))) continue;
            List<Path> files;
            try (Stream<Path> walk = Files.walk(classes.resolve(top))) {
                files = walk.filter(f -> f.toString().endsWith(".class")).collect(Collectors.toList());
            }
            for (Path file : files) {
                String name = classes.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
                Class<?> cls = (Class<?>) findLoaded.invoke(loader, name);
                if (cls == null) continue;
                for (Field field : cls.getDeclaredFields()) {
                    int mod = field.getModifiers();
                    if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && field.getType() == cls) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        }
        Field picasso = com.squareup.picasso.Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        picasso.set(null, null);
    }
}
