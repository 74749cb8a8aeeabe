/*
 * Walks the older registration steps inside LoginActivity against the test backend. Each test adds
 * step 1, types a number and waits for step 2. It then reads the SMS code the backend recorded for
 * the number under its "+86" prefix, and submits either that code or a wrong one. The three paths
 * are a new number that ends in MainActivity, a number already on an account that is offered a
 * log-in, and a wrong code that keeps the screen open until the countdown brings back the resend
 * link.
 */
package com.pririvan.totalk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSONObject;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.testing.Await;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.ui.login.LoginActivity;
import com.pririvan.totalk.ui.login.PwdInitActivity;
import com.pririvan.totalk.ui.main.MainActivity;
import com.pririvan.totalk.util.PermissionRequest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.backend.AccountHandlers;

/**
 * The older registration steps in the login screen: a mobile number (RegisterStep1Fragment), then
 * the SMS code the backend sends to it (RegisterStep2Fragment), which registers or logs in.
 */
public class RegisterStepsTest extends AppTestBase {

    /**
     * openLogin builds this anew before each test, so no test sees another test's screen.
     */
    private LoginActivity login;

    @Before
    public void openLogin() {
        // The basic permissions are granted before the screen is built, so it starts with them
        // already held.
        shadowOf(app).grantPermissions(PermissionRequest.BASIC_PERMISSIONS);
        login = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup().get();
        // Lets the work that setup posted finish before a test adds its fragment.
        Await.idle();
    }

    @Test
    public void registersANewNumberWithItsSmsCodeAndOpensMain() {
        // true marks step 1 as registration, which also shows the service agreement row.
        RegisterStep2Fragment step2 = enterNumber(true, "2025550188");
        TextView countdown = step2.getView().findViewById(R.id.text_countdown);
        // Right after the code is sent, the countdown reads 59 through the countdown_resend
        // string.
        assertEquals(login.getString(R.string.countdown_resend, 59), countdown.getText().toString());

        submitCode(step2, code("2025550188"));
        // Registration is done when the login activity finishes after starting MainActivity.
        Screens.until(login::isFinishing);

        assertEquals(MainActivity.class.getName(), Screens.started(login, MainActivity.class).getComponent().getClassName());
        // The account id the app saved is the key of the backend account the registration created.
        JSONObject account = backend.store().accounts().get(AppConfig.getInstance().getAccountId());
        assertEquals("2025550188", account.getString("mobileNo"));
        // "86" is the district code step 1 used, the same prefix the SMS code is looked up by.
        assertEquals("86", account.getString("districtCode"));
    }

    @Test
    public void registeredNumberIsOfferedLogInWithTheSameCode() {
        // Seeding an account with this number makes it already registered, and isConfigPwd "N"
        // leaves it without a password.
        JSONObject account = new JSONObject();
        account.put("accountId", backend.store().nextId());
        account.put("districtCode", "86");
        account.put("mobileNo", "2025550189");
        account.put("isConfigPwd", "N");
        account.put("oauth", new JSONObject());
        backend.store().accounts().put(account.getString("accountId"), account);

        RegisterStep2Fragment step2 = enterNumber(true, "2025550189");
        submitCode(step2, code("2025550189"));
        // The supplier returns null until the latest dialog is an AlertDialog, so this waits for
        // the log-in offer.
        AlertDialog offer = Await.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        // Accepting the offer logs in with the code already typed.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.until(login::isFinishing);

        // logged in, no password set yet: the password step comes next
        assertEquals(PwdInitActivity.class.getName(), Screens.started(login, PwdInitActivity.class).getComponent().getClassName());
        // The saved id is the seeded account's, so the log-in used the existing account and did
        // not make a new one.
        assertEquals(account.getString("accountId"), AppConfig.getInstance().getAccountId());
    }

    @Test
    public void wrongCodeIsToldAndTheCountdownGivesBackTheResendLinks() {
        RegisterStep2Fragment step2 = enterNumber(true, "2025550190");
        View resend = step2.getView().findViewById(R.id.text_resend);
        // While the countdown runs, the resend link is hidden.
        assertEquals(View.INVISIBLE, resend.getVisibility());

        code("2025550190"); // the code went out; another is typed
        submitCode(step2, "0000x");
        Screens.until(() -> "Wrong verification code".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        // A failed check saves no account id.
        assertNull(AppConfig.getInstance().getAccountId());

        // Pending work is drained before the clock moves, so the countdown has started.
        Await.idle();
        // Sixty seconds is enough for a countdown that starts at 59 to run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(View.VISIBLE, resend.getVisibility());
        assertEquals(View.INVISIBLE, step2.getView().findViewById(R.id.text_countdown).getVisibility());
    }

    /** Step 1 shown in the login screen: the number typed and confirmed; returns step 2 once shown. */
    private RegisterStep2Fragment enterNumber(boolean register, String number) {
        RegisterStep1Fragment step1 = new RegisterStep1Fragment();
        Bundle args = new Bundle();
        // The key must match the one step 1 reads; true means registration and false means log-in.
        args.putBoolean("arg_is_register", register);
        step1.setArguments(args);
        login.addFragment(step1, false, false);
        Await.idle();
        View view = step1.getView();
        // The agreement row is visible only when registering, and gone otherwise.
        assertEquals(register ? View.VISIBLE : View.GONE,
                view.findViewById(R.id.layout_service_agreement).getVisibility());
        ((EditText) view.findViewById(R.id.edit_mobile_number)).setText(number);
        // Confirming the number sends the SMS code and moves on to step 2.
        view.findViewById(R.id.btn_ok).performClick();
        // Step 2 is returned only once its view exists, because callers read its views at once.
        return Await.until(() -> {
            RegisterStep2Fragment step2 = Screens.fragment(login.getSupportFragmentManager(), RegisterStep2Fragment.class);
            return step2 != null && step2.getView() != null ? step2 : null;
        });
    }

    /** The SMS code the backend sent to the number, read as the person reads the SMS. */
    private String code(String number) {
        // The backend records the code under the full number with "+86" in front.
        return Await.until(() -> AccountHandlers.sentCode(backend, "+86" + number));
    }

    /**
     * Types the code and presses done without waiting, so callers wait for the outcome themselves.
     */
    private static void submitCode(RegisterStep2Fragment step2, String code) {
        ((EditText) step2.getView().findViewById(R.id.edit_verify_code)).setText(code);
        step2.getView().findViewById(R.id.btn_done).performClick();
    }
}
