package com.pririvan.totalk.ui.login;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.util.PermissionRequest;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The account screens' tests: a person who granted the basic permissions at the launcher, the
 * backend stand-in's accounts, and waiting for the app's own requests to come back.
 */
public abstract class AccountTestBase extends AppTestBase {

    @Before
    public void grantBasicPermissions() {
        shadowOf(app).grantPermissions(PermissionRequest.BASIC_PERMISSIONS);
    }

    /**
     * A real process makes one App; each test makes another in the same class loader. Picasso's
     * singleton (set by App.onCreate) and the preference stores that keep the first App's
     * preferences are let go, so the next test starts as a fresh process.
     */
    @After
    public void releaseProcessSingletons() throws ReflectiveOperationException {
        release(com.squareup.picasso.Picasso.class, "singleton");
        release(com.pririvan.totalk.cfg.AppConfig.class, "instance");
        release(com.pririvan.totalk.cfg.CommonConfig.class, "instance");
    }

    private static void release(Class<?> owner, String field) throws ReflectiveOperationException {
        java.lang.reflect.Field singleton = owner.getDeclaredField(field);
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    /** An account on the backend stand-in, as if made before: the password is kept as the app sends it. */
    protected JSONObject account(String nick, String districtCode, String mobileNo, String password) {
        JSONObject account = new JSONObject();
        String id = backend.store().nextId();
        account.put("accountId", id);
        account.put("nick", nick);
        account.put("districtCode", districtCode);
        account.put("mobileNo", mobileNo);
        account.put("pwd", password == null ? null : md5(password));
        account.put("isConfigPwd", password == null ? "N" : "Y");
        account.put("isConfigTradePwd", "N");
        account.put("oauth", new JSONObject());
        backend.store().accounts().put(id, account);
        return account;
    }

    protected static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            return String.format("%032X", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    protected <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Idles the main looper until the condition holds (the app's requests answer on other threads). */
    protected void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            Thread.sleep(20);
        }
    }
}
