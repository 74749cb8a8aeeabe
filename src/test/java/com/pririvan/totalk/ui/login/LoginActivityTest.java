package com.pririvan.totalk.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.ui.main.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Log-in from the login screen by mobile number and password. */
public class LoginActivityTest extends AccountTestBase {

    @Test
    public void logsInByMobileNumberAndPasswordAndOpensMain() throws Exception {
        JSONObject account = account("amira", "1", "2025550101", "secret1");
        LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        waitUntil(() -> login.findViewById(R.id.via_pws_tv) != null);
        login.findViewById(R.id.via_pws_tv).performClick();
        idle();

        ((EditText) login.findViewById(R.id.edit_mobile_number)).setText("2025550101");
        ((EditText) login.findViewById(R.id.edit_password)).setText("secret1");
        login.findViewById(R.id.btn_login).performClick();
        waitUntil(login::isFinishing);

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(account.getString("accountId"), AppConfig.getInstance().getAccountId());
        assertEquals("amira", AppConfig.getInstance().getNickName());
    }

    @Test
    public void wrongPasswordIsToldAndStaysOnTheScreen() throws Exception {
        account("basil", "1", "2025550102", "secret2");
        LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        waitUntil(() -> login.findViewById(R.id.via_pws_tv) != null);
        login.findViewById(R.id.via_pws_tv).performClick();
        idle();

        login.findViewById(R.id.btn_login).performClick();
        idle();
        assertEquals(login.getString(R.string.please_input_mobile_number), ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.edit_mobile_number)).setText("2025550102");
        login.findViewById(R.id.btn_login).performClick();
        idle();
        assertEquals(login.getString(R.string.please_input_pwd), ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.edit_password)).setText("wrong");
        login.findViewById(R.id.btn_login).performClick();
        waitUntil(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        for (Intent started; (started = shadowOf(login).getNextStartedActivity()) != null; ) {
            assertNotEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        }
        assertNull(AppConfig.getInstance().getAccountId());
    }
}
