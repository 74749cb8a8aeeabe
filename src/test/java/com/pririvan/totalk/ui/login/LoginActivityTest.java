/*
 * Logs in on LoginActivity by mobile number or nickname with a password, against accounts put on
 * the test backend with an MD5 of their password. logIn() waits for the password-form link,
 * switches to that form, types the number and password, and waits until the screen finishes. Each
 * test then checks what a log-in saves in AppConfig and which screen comes next. Failed input is
 * checked through toasts, with the screen still open and no account id saved.
 */
package com.pririvan.totalk.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.ui.main.MainActivity;
import com.pririvan.totalk.ui.me.AccountSettingActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Log-in from the login screen by mobile number or nickname, and password. */
public class LoginActivityTest extends AccountTestBase {

    @Test
    public void logsInByMobileNumberAndPasswordAndOpensMain() throws Exception {
        // The backend keeps the MD5 of "secret1", which is compared with what the app sends when
        // the person types "secret1".
        JSONObject account = account("amira", "1", "2025550101", "secret1");
        LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        logIn(login, "2025550101", "secret1");

        // Screens.started gives the Intent the login screen started for MainActivity.
        Intent next = Screens.started(login, MainActivity.class);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // A log-in saves the account's id and nickname in AppConfig.
        assertEquals(account.getString("accountId"), AppConfig.getInstance().getAccountId());
        assertEquals("amira", AppConfig.getInstance().getNickName());
    }

    /**
     * A log-out from the account settings clears the app's settings, but not those that point it
     * at the backend: the next log-in on the login screen that opens reaches it again.
     */
    @Test
    public void logsInAgainAfterLoggingOut() throws Exception {
        JSONObject account = account("cleo", "1", "2025550104", "secret8");
        // with a sign-in bound, the log-out only asks to confirm
        account.getJSONObject("oauth").put("google", "google-person");
        // The first log-in puts this account's id in AppConfig, which the settings screen works
        // from.
        logIn(start(LoginActivity.class, new Intent(app, LoginActivity.class)), "2025550104", "secret8");
        lastStarted(MainActivity.class); // this log-in's main screen: the check below is the next log-in's
        AccountSettingActivity settings = start(AccountSettingActivity.class, new Intent(app, AccountSettingActivity.class));
        // Waits until AppConfig's bind list holds "google", so that the log-out press sees the
        // bound sign-in and asks to confirm.
        waitUntil(() -> AppConfig.getInstance().getOauthBindList().contains("google"));
        settings.findViewById(R.id.btn_logout).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the confirm button, the account id is gone from AppConfig.
        idle();
        assertNull(AppConfig.getInstance().getAccountId());

        // The login screen here is the one the settings screen opened after the log-out.
        LoginActivity login = next(settings, LoginActivity.class);
        logIn(login, "2025550104", "secret8");
        // Logging in again reaches the same backend account, so the settings that point the app at
        // the backend survived the log-out.
        assertEquals(account.getString("accountId"), AppConfig.getInstance().getAccountId());
        assertNotNull(lastStarted(MainActivity.class));
    }

    @Test
    public void logsInByNicknameFromTheMobileForm() throws Exception {
        JSONObject account = account("Yusuf", "90", "5320000002", "secret3");
        LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        // The password-form link may appear late, so the test waits for it.
        waitUntil(() -> login.findViewById(R.id.via_pws_tv) != null);
        login.findViewById(R.id.via_pws_tv).performClick();
        idle();
        // From the mobile-number password form, this link switches to the form that takes an
        // account name.
        login.findViewById(R.id.text_login_by_account).performClick();
        idle();

        ((EditText) login.findViewById(R.id.edit_account)).setText("Yusuf");
        ((EditText) login.findViewById(R.id.edit_password)).setText("secret3");
        login.findViewById(R.id.btn_login).performClick();
        // The log-in answer comes from the backend on another thread, so the test waits until the
        // screen finishes.
        waitUntil(login::isFinishing);

        assertEquals(account.getString("accountId"), AppConfig.getInstance().getAccountId());
        // The local mobile number is saved from the account even though the person typed only the
        // nickname.
        assertEquals("5320000002", AppConfig.getInstance().getLocalMobileNumber());
    }

    @Test
    public void wrongPasswordIsToldAndStaysOnTheScreen() throws Exception {
        // The account exists, so only the typed password decides the result.
        account("basil", "1", "2025550102", "secret2");
        LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        waitUntil(() -> login.findViewById(R.id.via_pws_tv) != null);
        login.findViewById(R.id.via_pws_tv).performClick();
        idle();

        // With both fields empty, the missing number is reported first.
        login.findViewById(R.id.btn_login).performClick();
        idle();
        assertEquals(login.getString(R.string.please_input_mobile_number), ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.edit_mobile_number)).setText("2025550102");
        login.findViewById(R.id.btn_login).performClick();
        idle();
        // With a number but no password, the missing password is reported next.
        assertEquals(login.getString(R.string.please_input_pwd), ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.edit_password)).setText("wrong");
        login.findViewById(R.id.btn_login).performClick();
        // A wrong password is only known once the backend replies, so the test waits for that
        // toast.
        waitUntil(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        // Nothing was started for the main screen and no account id was saved.
        assertNull(lastStarted(MainActivity.class));
        assertNull(AppConfig.getInstance().getAccountId());
    }

    /** Logs in on the screen's password form by mobile number; waits until the screen has finished. */
    private void logIn(LoginActivity login, String mobileNo, String password) throws InterruptedException {
        waitUntil(() -> login.findViewById(R.id.via_pws_tv) != null);
        login.findViewById(R.id.via_pws_tv).performClick();
        idle();
        ((EditText) login.findViewById(R.id.edit_mobile_number)).setText(mobileNo);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        waitUntil(login::isFinishing);
    }
}
