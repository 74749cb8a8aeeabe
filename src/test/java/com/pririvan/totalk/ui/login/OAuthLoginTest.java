package com.pririvan.totalk.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.facebook.login.FacebookLoginStandInActivity;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ui.sms.SmsCodeActivity;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.ui.main.MainActivity;
import com.pririvan.totalk.ui.other.CountrySelectActivity;

import org.junit.Test;


/**
 * Signing in with Facebook from the login screen: a Facebook person not yet joined to an account
 * binds the mobile number of an account by SMS code, and then sets the account's first password.
 */
public class OAuthLoginTest extends AccountTestBase {

    @Test
    public void facebookSignInBindsANumberBySmsCodeThenSetsThePassword() throws Exception {
        JSONObject account = account(null, "86", "13800138000", null);
        LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        waitUntil(() -> login.findViewById(R.id.facebook_login_img) != null);
        login.findViewById(R.id.facebook_login_img).performClick();
        facebookAllows(login);

        // Not yet joined: the app asks for a number to bind; the person picks China and types one.
        waitUntil(() -> login.findViewById(R.id.text_top) != null);
        login.findViewById(R.id.text_country_code).performClick();
        Intent picker = Screens.started(login, CountrySelectActivity.class);
        Intent china = new Intent().putExtra("extra_country_region", "CN").putExtra("extra_country_code", "86");
        shadowOf(login).receiveResult(picker, Activity.RESULT_OK, china);
        ((EditText) login.findViewById(R.id.edit_mobile_number)).setText("13800138000");
        login.findViewById(R.id.btn_ok).performClick();
        SmsCodeActivity sms = enterSentCode(login, "+8613800138000");

        assertEquals(account.getString("accountId"), AppConfig.getInstance().getAccountId());
        assertEquals("13800138000", account.getString("mobileNo"));
        assertEquals(FacebookLoginStandInActivity.USER_ID, account.getJSONObject("oauth").getString("facebook"));
        assertTrue(login.isFinishing());

        // A new account has no password yet: the first-password screen comes next.
        PwdInitActivity pwdInit = next(sms, PwdInitActivity.class);
        ((EditText) pwdInit.findViewById(R.id.edit_pwd)).setText("first-pass");
        ((EditText) pwdInit.findViewById(R.id.edit_pwd_confirm)).setText("first-pass");
        pwdInit.findViewById(R.id.btn_done).performClick();
        waitUntil(pwdInit::isFinishing);

        assertEquals(md5("first-pass"), account.getString("pwd"));
        assertTrue(AppConfig.getInstance().isConfigPwd());
        assertEquals(MainActivity.class.getName(), Screens.started(pwdInit, MainActivity.class).getComponent().getClassName());
    }
}
