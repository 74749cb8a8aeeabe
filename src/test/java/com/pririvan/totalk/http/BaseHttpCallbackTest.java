/*
 * Each test signs in an account through AccountTestBase and sets the backend up for one answer: a
 * sessionDeviceId naming another device, or a required version through
 * AccountHandlers.setVersions. It then opens a screen whose request meets that answer and waits
 * for notice() to find the dialog. LauncherActivity.sIsHasLock is set to false first, so finding
 * it true afterwards shows the answer set it. For the session cases, the move to the login screen
 * is checked only after tapping the notice's positive button and idling.
 */
package com.pririvan.totalk.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.chat.LoginVM;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.ui.login.AccountTestBase;
import com.pririvan.totalk.ui.login.LoginActivity;
import com.pririvan.totalk.ui.main.LauncherActivity;
import com.pririvan.totalk.ui.main.MainActivity;
import com.pririvan.totalk.ui.me.AccountSettingActivity;
import com.hyphenate.chat.EMClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Locale;

import standin.backend.AccountHandlers;

/** The server's answers that every request may get: session moved (92001) and update required (95019). */
public class BaseHttpCallbackTest extends AccountTestBase {

    /** The latest notice on screen (a request's progress dialog is no notice; other dialogs may show after it). */
    private static AlertDialog notice() {
        // Scans every dialog shown so far and keeps the last one that is still showing, so a later
        // notice wins over an earlier one. ProgressDialog is excluded by name because it is itself
        // an AlertDialog. The result is null while nothing qualifies, which is what the waitUntil
        // calls poll on.
        AlertDialog notice = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) notice = (AlertDialog) dialog;
        }
        return notice;
    }

    @Test
    public void sessionMovedToAnotherDeviceClearsTheAccountAndLeadsToLogin() throws Exception {
        JSONObject account = account("emre", "90", "5320000001", "secret5");
        // Giving the session another device's id moves it away from this device before any request
        // is made.
        account.put("sessionDeviceId", "another-device");
        LauncherActivity.sIsHasLock = false;
        signedIn(account);
        start(AccountSettingActivity.class, new Intent(app, AccountSettingActivity.class));
        waitUntil(() -> notice() != null);

        AlertDialog notice = notice();
        assertEquals("Your account has signed in on another device", shadowOf(notice).getMessage().toString());
        // The account id is already cleared while the notice is still up, before any tap.
        assertNull(AppConfig.getInstance().getAccountId());
        assertTrue(LauncherActivity.sIsHasLock);

        // Only the tap leads on to login; idle() runs the queued main-looper work so the started
        // intent is recorded.
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent next = Screens.started(app, LoginActivity.class);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * The chat is logged in (as the app's start logs it in) and the session has moved when the
     * main screen opens: its first request meets 92001 within the 2 s before the chat tab's
     * greeting goes in, and the notice leads to the login screen.
     */
    @Test
    public void sessionMovedWhileTheMainScreenOpensLeadsToLogin() throws Exception {
        JSONObject account = account("dilan", "90", "5320000003", "secret7");
        LauncherActivity.sIsHasLock = false;
        signedIn(account);
        // The session is moved only after the chat is connected, so the moved-session answer
        // reaches the main screen's first request instead of the sign-in.
        App.instance().getAppViewModelProvider().get(LoginVM.class).loginEm(account.getString("accountId").toLowerCase(Locale.ROOT));
        waitUntil(() -> EMClient.getInstance().isConnected());
        account.put("sessionDeviceId", "another-device");
        start(MainActivity.class, new Intent(app, MainActivity.class));
        waitUntil(() -> notice() != null);
        // Advancing the main looper by 3 s passes the 2 s delay before the greeting, so the
        // greeting runs while the notice is up; the tap afterwards must still reach login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        notice().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(lastStarted(LoginActivity.class));
    }

    @Test
    public void outdatedAppIsHeldForAnUpdateInsteadOfLoggingIn() throws Exception {
        account("faye", "1", "2025550105", "secret6");
        // A required version of "999.0" is above the installed one; the finally block resets all
        // three values to null so later tests are not held.
        AccountHandlers.setVersions(backend, null, null, "999.0");
        LauncherActivity.sIsHasLock = false;
        try {
            LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
            // The password option may appear after start, so the test waits for it before
            // switching to password log-in.
            waitUntil(() -> login.findViewById(R.id.via_pws_tv) != null);
            login.findViewById(R.id.via_pws_tv).performClick();
            idle();
            ((EditText) login.findViewById(R.id.edit_mobile_number)).setText("2025550105");
            ((EditText) login.findViewById(R.id.edit_password)).setText("secret6");
            login.findViewById(R.id.btn_login).performClick();
            waitUntil(() -> notice() != null);

            AlertDialog update = notice();
            assertEquals(login.getString(R.string.update), update.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            assertEquals("Please update to version 999.0 or later", shadowOf(update).getMessage().toString());
            assertTrue(LauncherActivity.sIsHasLock);
            // The login screen stays open and no account id is stored: the update notice stops the
            // log-in instead of completing it.
            assertFalse(login.isFinishing());
            assertNull(AppConfig.getInstance().getAccountId());
        } finally {
            AccountHandlers.setVersions(backend, null, null, null);
        }
    }
}
