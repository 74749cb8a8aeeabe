/*
 * Tests the password manager reached from the account settings. signedIn saves the account in
 * AppConfig as a log-in would, and fromSettings opens the settings and taps the password row to
 * reach PwdManagerActivity. Each attempt is judged by its toast and by the MD5 the test backend
 * stores for the account.
 */
package com.pririvan.totalk.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.testing.Screens;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The password manager reached from the account settings: setting a first password, changing a set one. */
public class PwdManagerActivityTest extends AccountTestBase {

    @Test
    public void changesThePasswordOnlyWithTheCurrentOneAndThenAsksToLogInAgain() throws Exception {
        JSONObject account = account("ines", "34", "612000111", "secret10");
        // The manager works for the account saved in AppConfig, so it must be signed in first.
        signedIn(account);
        PwdManagerActivity manager = fromSettings(R.id.hv_password, PwdManagerActivity.class);
        EditText current = manager.findViewById(R.id.edit_pwd_current);
        EditText fresh = manager.findViewById(R.id.edit_pwd_new);
        EditText confirm = manager.findViewById(R.id.edit_pwd_confirm);

        current.setText("secret10");
        // "short" is too short and is turned down with pwd_length_tip, while "renewed-11" is
        // accepted later.
        fresh.setText("short");
        confirm.setText("short");
        manager.findViewById(R.id.btn_ok).performClick();
        idle();
        assertEquals(manager.getString(R.string.pwd_length_tip), ShadowToast.getTextOfLatestToast());

        current.setText("not-mine");
        fresh.setText("renewed-11");
        confirm.setText("renewed-11");
        manager.findViewById(R.id.btn_ok).performClick();
        // The backend turns down a wrong current password, and the stored hash stays the one for
        // "secret10".
        waitUntil(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(md5("secret10"), account.getString("pwd"));

        // Only the current password is corrected; the new and confirm fields still hold
        // "renewed-11".
        current.setText("secret10");
        manager.findViewById(R.id.btn_ok).performClick();
        // After the stored hash changes, the manager sends the person back to the login screen
        // with modify_success.
        waitUntil(() -> md5("renewed-11").equals(account.getString("pwd")));
        idle();
        Intent next = Screens.started(manager, LoginActivity.class);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(manager.getString(R.string.modify_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAccountWithoutPasswordSetsItsFirstOne() throws Exception {
        // A null password leaves "pwd" null and "isConfigPwd" at "N", so the manager asks only for
        // a new password.
        JSONObject account = account("lena", "7", "9161234567", null);
        signedIn(account);
        PwdManagerActivity manager = fromSettings(R.id.hv_password, PwdManagerActivity.class);
        EditText fresh = manager.findViewById(R.id.edit_pwd_new);
        EditText confirm = manager.findViewById(R.id.edit_pwd_confirm);

        fresh.setText("first-12");
        confirm.setText("first-21");
        manager.findViewById(R.id.btn_ok).performClick();
        idle();
        assertEquals(manager.getString(R.string.pwd_not_consistent), ShadowToast.getTextOfLatestToast());
        // A mismatch clears the new-password field as well as showing the toast.
        assertEquals("", fresh.getText().toString());

        fresh.setText("first-12");
        confirm.setText("first-12");
        manager.findViewById(R.id.btn_ok).performClick();
        waitUntil(manager::isFinishing);
        assertEquals(md5("first-12"), account.getString("pwd"));
        // Setting the first password also sets the flag in AppConfig and closes the manager.
        assertTrue(AppConfig.getInstance().isConfigPwd());
        assertEquals(manager.getString(R.string.pwd_setup_success), ShadowToast.getTextOfLatestToast());
    }
}
