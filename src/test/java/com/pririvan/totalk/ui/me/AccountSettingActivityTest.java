/*
 * Drives the account settings screen against the test backend and the chat client. The user signs
 * in, links and unlinks a Facebook sign-in from the bind list, then logs out. Each step is checked
 * both on the row's text and on the backend's account record. The check ends with the account id
 * cleared, the chat session ended and the login screen started.
 */
package com.pririvan.totalk.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.facebook.login.FacebookLoginStandInActivity;
import com.hyphenate.chat.EMClient;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.common.repositories.IMRepository;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.ui.login.AccountTestBase;
import com.pririvan.totalk.ui.login.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

/** Account settings: binding and unbinding Facebook from the bind list, and logging out (of the chat service too). */
public class AccountSettingActivityTest extends AccountTestBase {

    @Test
    public void bindsAndUnbindsFacebookThenLogsOut() throws Exception {
        JSONObject account = account("dana", "44", "7700900123", "secret4");
        signedIn(account);
        // The chat log-in uses the account id in lower case, and the screen needs a live
        // connection for its log-out step.
        new IMRepository().loginToIm(account.getString("accountId").toLowerCase(Locale.ROOT));
        waitUntil(() -> EMClient.getInstance().isConnected());
        AccountSettingActivity settings = start(AccountSettingActivity.class, new Intent(app, AccountSettingActivity.class));
        String bind = settings.getString(R.string.auth_bind);
        String bound = settings.getString(R.string.auth_bound);
        // The row only shows its bind state after the bind list request has been served, so
        // checking earlier could read stale text.
        waitUntil(() -> backend.store().served().contains("/oauth2/bindList"));
        assertTrue(texts(settings.findViewById(R.id.hv_facebook)).contains(bind));

        settings.findViewById(R.id.hv_facebook).performClick();
        facebookAllows(settings);
        waitUntil(() -> texts(settings.findViewById(R.id.hv_facebook)).contains(bound));
        // Binding writes the sign-in's user id into the backend account's oauth map, keyed by
        // provider.
        assertEquals(FacebookLoginStandInActivity.USER_ID, account.getJSONObject("oauth").getString("facebook"));

        settings.findViewById(R.id.hv_facebook).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> texts(settings.findViewById(R.id.hv_facebook)).contains(bind));
        assertFalse(account.getJSONObject("oauth").containsKey("facebook"));

        // With nothing bound, logging out first offers to bind a sign-in; bound, it asks to confirm.
        account.getJSONObject("oauth").put("google", "google-person");
        // The local bind list now names one provider, so the log-out tap shows the confirm dialog
        // rather than the offer to bind.
        AppConfig.getInstance().setOauthBindList("google");
        settings.findViewById(R.id.btn_logout).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the log-out work queued on the main looper run before the checks.
        idle();

        assertNull(AppConfig.getInstance().getAccountId());
        assertFalse(EMClient.getInstance().isLoggedInBefore());
        Intent next = Screens.started(settings, LoginActivity.class);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Log-out finishes the settings screen as well as starting the login screen.
        assertTrue(settings.isFinishing());
    }
}
