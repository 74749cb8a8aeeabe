package com.pririvan.totalk.ui.dial;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSONObject;
import com.beltanex.sdk.FYError;
import com.beltanex.sdk.FYRtcEngine;
import com.beltanex.sdk.FYRtcEventHandler;
import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.database.CallLogLoader;
import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.testing.Await;
import com.pririvan.totalk.ui.dial.viewmode.InCallVM;
import com.pririvan.totalk.util.CallManager;
import com.pririvan.totalk.util.PermissionRequest;
import com.pririvan.totalk.vo.InCallVO;
import com.pririvan.totalk.vo.RegisterVO;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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
    /** The calling engine's errors reported to the app while the test runs. */
    protected final List<Integer> errors = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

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
        JSONObject account = new JSONObject();
        account.put("accountId", ACCOUNT);
        account.put("balance", 10);
        backend.store().accounts().put(ACCOUNT, account);
        CallManager.getInstance().addEventHandler(new FYRtcEventHandler() {
            @Override
            public void onError(FYError error) {
                errors.add(error.code);
            }
        });
    }

    protected static InCallVO callInfo() {
        return App.instance().getAppViewModelProvider().get(InCallVM.class).getCallInfo().getValue();
    }

    protected static int callState() {
        InCallVO vo = callInfo();
        return vo == null ? -1 : vo.getCallState();
    }

    protected <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        idle();
        return controller.get();
    }

    /**
     * The fragment in an activity of its own, added as the main screen adds it (the main screen
     * itself waits on the chat part's conversation list view model).
     */
    protected FragmentActivity host(Fragment fragment) {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        controller.setup();
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        return controller.get();
    }

    /** Taps a call control button as a finger does: on the image button it holds. */
    protected static void press(android.view.View control) {
        control.findViewById(R.id.image_call_control).performClick();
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

    /** Idles the main looper; screens that finished are destroyed, as the platform does. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
            if (screen.get().isFinishing()) {
                screens.remove(screen);
                screen.close();
            }
        }
    }

    /** Idles the main looper until the condition holds (the engine and requests work on other threads). */
    protected void waitUntil(BooleanSupplier condition) throws InterruptedException {
        try {
            Await.until(condition, this::idle);
        } catch (AssertionError e) {
            throw new AssertionError("call state " + callState() + ", engine errors " + errors, e);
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
