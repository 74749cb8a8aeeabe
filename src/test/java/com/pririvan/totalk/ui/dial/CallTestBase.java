package com.pririvan.totalk.ui.dial;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.beltanex.sdk.FYRtcEngine;
import com.pririvan.totalk.App;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.database.CallLogLoader;
import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.ui.dial.viewmode.InCallVM;
import com.pririvan.totalk.util.PermissionRequest;
import com.pririvan.totalk.vo.InCallVO;
import com.pririvan.totalk.vo.RegisterVO;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.callsdk.CallSdkServer;

/**
 * The call screens' tests: a signed-in person who granted the phone and microphone permissions,
 * the calling SDK's server stand-in, and waiting for the engine's work on other threads.
 */
public abstract class CallTestBase extends AppTestBase {

    protected static final String ACCOUNT = "100001";
    protected CallSdkServer callSdk;

    @Before
    public void signInWithCallPermissions() {
        shadowOf(app).grantPermissions(PermissionRequest.BASIC_PERMISSIONS);
        shadowOf(app).grantPermissions(FYRtcEngine.PERMISSIONS);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        RegisterVO vo = new RegisterVO();
        vo.setAccountId(ACCOUNT);
        vo.setDistrictCode("1");
        vo.setLocalMobileNo("2025550100");
        vo.setNick("caller");
        vo.setIsConfigPwd("Y");
        vo.setIsConfigTradePwd("N");
        AppConfig.getInstance().saveRegisterInfo(vo);
        callSdk = CallSdkServer.start();
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    protected static InCallVO callInfo() {
        return App.instance().getAppViewModelProvider().get(InCallVM.class).getCallInfo().getValue();
    }

    protected static int callState() {
        InCallVO vo = callInfo();
        return vo == null ? -1 : vo.getCallState();
    }

    protected <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** The next screen the app started (from any context) of the given class. */
    protected Intent started(Class<? extends Activity> screen) throws InterruptedException {
        List<Intent> seen = new ArrayList<>();
        waitUntil(() -> {
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                seen.add(next);
            }
            for (Intent i : seen) {
                if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) {
                    return true;
                }
            }
            return false;
        });
        for (Intent i : seen) {
            if (screen.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Idles the main looper until the condition holds (the engine and requests work on other threads). */
    protected void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out, call state " + callState());
            }
            idle();
            Thread.sleep(20);
        }
    }

    /** The call log's rows as "number/type" (the call log screen's loader). */
    protected List<String> callLog() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = new CallLogLoader(app).loadInBackground()) {
            while (c != null && c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndexOrThrow("number")) + "/" + c.getInt(c.getColumnIndexOrThrow("type")));
            }
        }
        return rows;
    }
}
